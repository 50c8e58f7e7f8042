// Stand-in for the Paper server API, written for this project: PlayerRespawnEvent.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;

public class PlayerRespawnEvent extends Event {
    private final Player player;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation) {
        this.player = player;
        this.respawnLocation = respawnLocation;
    }

    public Player getPlayer() { return player; }
    public Location getRespawnLocation() { return respawnLocation; }
    /**
     * Accepts null or a location with no world; Bukkit rejects both.
     */
    public void setRespawnLocation(Location location) { respawnLocation = location; }
}
