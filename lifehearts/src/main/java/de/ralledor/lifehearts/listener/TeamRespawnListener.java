/*
 * On each respawn, replaces the respawn location with the player's team spawn when TeamManager
 * gives one; otherwise the event keeps its own location.
 */
package de.ralledor.lifehearts.listener;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.TeamManager;

import org.bukkit.Location;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerRespawnEvent;

/**
 * Sends a respawning team member to the team's spawn, where one is set.
 */
public class TeamRespawnListener implements Listener {

    private final TeamManager teamManager;

    public TeamRespawnListener(LifeHeartsPlugin plugin) {
        this.teamManager = plugin.getTeamManager();
    }

    @EventHandler
    public void onRespawn(PlayerRespawnEvent event) {
        // The team is looked up for every respawn; a null spawn leaves the event alone, as the
        // test checks for a player with no team.
        Location spawn = teamManager.getTeamSpawn(teamManager.getTeam(event.getPlayer()));
        if (spawn != null) {
            event.setRespawnLocation(spawn);
        }
    }
}
