package de.ralledor.lifehearts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.bukkit.ChatColor;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.scoreboard.Team;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/** Shared helper: a stand-in server over a temporary folder with the plug-in loaded. */
abstract class ServerTest {
    @TempDir File root;
    Server server;
    final List<String> log = new CopyOnWriteArrayList<>();

    File file(String name) { return new File(root, "plugins/LifeHeartsPro/" + name); }

    YamlConfiguration yaml(String name) { return YamlConfiguration.loadConfiguration(file(name)); }

    void write(String name, String text) throws IOException {
        file(name).getParentFile().mkdirs();
        Files.writeString(file(name).toPath(), text);
    }

    /** Starts the server; a non-empty config holds only the config.yml keys to change. */
    void start(String config) throws IOException {
        if (!config.isEmpty()) write("config.yml", config);
        server = new Server(root, true);
        server.setOutput(log::add);
        server.loadPlugin(getClass().getClassLoader());
    }

    void start() throws IOException { start(""); }

    Player join(String name) { return server.join(name); }

    Player op(String name) {
        Player p = join(name);
        p.setOp(true);
        return p;
    }

    ConsoleCommandSender console() { return server.getConsoleSender(); }

    /** Runs a command (no slash) and returns the sender's last message without colour codes. */
    String run(CommandSender sender, String line) {
        server.dispatchCommand(sender, line);
        return last(sender);
    }

    static String last(CommandSender sender) {
        List<String> m = sender instanceof Player p ? p.getMessages() : ((ConsoleCommandSender) sender).getMessages();
        return m.isEmpty() ? "" : m.get(m.size() - 1).replaceAll("§.", "");
    }

    /** Owner creates the team and every member accepts an invite. */
    void team(Player owner, String name, Player... members) {
        run(owner, "team create " + name);
        for (Player m : members) {
            run(owner, "team invite " + m.getName());
            run(m, "team accept");
        }
    }

    int lives(Player p) {
        return Integer.parseInt(run(p, "lives").replaceAll("\\D", ""));
    }

    /** Like the console: a hit that is not cancelled becomes the victim's last damage cause. */
    boolean hit(Entity damager, Player victim) {
        EntityDamageByEntityEvent event = new EntityDamageByEntityEvent(damager, victim);
        server.getPluginManager().callEvent(event);
        if (!event.isCancelled()) victim.setLastDamageCause(event);
        return !event.isCancelled();
    }

    /** A death by that damager's hit, or by falling when damager is null. */
    void kill(Player victim, Entity damager) {
        if (damager == null) victim.setLastDamageCause(new EntityDamageEvent(victim));
        else if (!hit(damager, victim)) return;
        server.getPluginManager().callEvent(new PlayerDeathEvent(victim));
    }

    /** The colour in which viewer's scoreboard shows target, or null. */
    static ChatColor colour(Player viewer, Player target) {
        for (Team t : viewer.getScoreboard().getTeams()) {
            if (t.hasEntry(target.getName())) return t.getColor();
        }
        return null;
    }

    boolean logged(String text) { return log.stream().anyMatch(l -> l.contains(text)); }

    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean(), "condition not met within 5 s");
    }

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }
}
