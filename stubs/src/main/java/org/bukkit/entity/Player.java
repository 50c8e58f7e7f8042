// Stand-in for the Paper server API, written for this project: Player.
package org.bukkit.entity;

import java.util.*;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.*;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.projectiles.ProjectileSource;
import org.bukkit.scoreboard.Scoreboard;

public class Player implements OfflinePlayer, CommandSender, Entity, ProjectileSource {
    private final Server server;
    private final String name;
    private final UUID uuid;
    private boolean online;
    private boolean playedBefore;
    private boolean op;
    private boolean glowing;
    private Location location;
    private Scoreboard scoreboard;
    private EntityDamageEvent lastDamageCause;
    private String kickMessage;
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private final List<String> actionBars = new CopyOnWriteArrayList<>();
    private final List<String> sounds = new CopyOnWriteArrayList<>();

    public Player(Server server, String name, UUID uuid) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
    }

    private void echo(String tag, String text) {
        server.print("[" + name + tag + "] " + text.replaceAll("§.", ""));
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uuid; }
    public boolean isOnline() { return online; }
    public void setOnline(boolean online) { this.online = online; }
    public Player getPlayer() { return online ? this : null; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public void setPlayedBefore() { playedBefore = true; }
    public void setOp(boolean op) { this.op = op; }
    public Location getLocation() { return location; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public EntityDamageEvent getLastDamageCause() { return lastDamageCause; }
    public void setLastDamageCause(EntityDamageEvent event) { lastDamageCause = event; }
    /**
     * Only the declared default and op status count; Bukkit also applies permission attachments
     * granted to the player.
     */
    public boolean hasPermission(String node) { return server.permissionDefault(node, op); }

    /**
     * Always succeeds and fires no PlayerTeleportEvent; in Bukkit a cancelled teleport returns
     * false.
     */
    public boolean teleport(Location location) {
        this.location = location;
        return true;
    }

    public Scoreboard getScoreboard() {
        return scoreboard != null ? scoreboard : server.getScoreboardManager().getMainScoreboard();
    }

    public void setScoreboard(Scoreboard scoreboard) { this.scoreboard = scoreboard; }

    public void sendMessage(String message) {
        messages.add(message);
        echo("", message);
    }

    public void sendActionBar(Component message) {
        String text = LegacyComponentSerializer.legacySection().serialize(message);
        actionBars.add(text);
        echo(" actionbar", text);
    }

    public void playSound(Location location, String sound, float volume, float pitch) {
        sounds.add(sound);
        echo(" sound", sound);
    }

    /**
     * No PlayerKickEvent is fired first, unlike Bukkit, where cancelling that event stops the
     * kick.
     */
    public void kickPlayer(String message) {
        kickMessage = message;
        echo(" kicked", String.valueOf(message));
        if (online) server.quit(this);
    }

    public List<String> getMessages() { return messages; }
    public List<String> getActionBars() { return actionBars; }
    public List<String> getSounds() { return sounds; }
    public String getKickMessage() { return kickMessage; }
}
