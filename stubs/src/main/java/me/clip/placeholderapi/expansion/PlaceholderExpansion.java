// Stand-in for PlaceholderAPI, written for this project: PlaceholderExpansion.
package me.clip.placeholderapi.expansion;

import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    public abstract String getIdentifier();
    public abstract String getAuthor();
    public abstract String getVersion();

    public boolean persist() { return false; }

    /**
     * Always true here and replaces any same identifier, unlike PlaceholderAPI, whose register()
     * can return false, for example when canRegister() refuses.
     */
    public boolean register() {
        PlaceholderAPI.registerExpansion(this);
        return true;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player == null ? null : player.getPlayer(), params);
    }

    public String onPlaceholderRequest(Player player, String params) { return null; }
}
