/*
 * Loads and unloads per-player state around a session. On join it records the player's name, reads
 * their lives and lets TeamManager process the join, then sends a status line with lives and team
 * if the join message is enabled. On quit it drops the player's data from the life and sound
 * managers by UUID and notifies TeamManager.
 */
package de.ralledor.lifehearts.listener;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.TeamManager;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerJoinListener implements Listener {

    private final LifeHeartsPlugin plugin;
    private final LifeManager lifeManager;
    private final TeamManager teamManager;

    public PlayerJoinListener(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.lifeManager = plugin.getLifeManager();
        this.teamManager = plugin.getTeamManager();
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        lifeManager.rememberName(player);
        // Lives are read before handleJoin, and this value is the one shown in the message.
        int lives = lifeManager.getLives(player);

        teamManager.handleJoin(player);

        // The switch only silences the message; name recording and team handling above still
        // happen.
        if (!plugin.getConfig().getBoolean("join-message.enabled", true)) return;

        String team = teamManager.getTeam(player);
        if (team == null) {
            // A player with no team sees the localized "team-none" text in the team slot.
            team = plugin.getLocaleManager().get("team-none");
        }

        plugin.getLocaleManager().send(
                player,
                "join-status",
                "%lives%", String.valueOf(lives),
                "%team%", team
        );
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();

        lifeManager.unload(player.getUniqueId());

        plugin.getSoundManager().unload(player.getUniqueId());

        teamManager.handleQuit(player);
    }
}
