// Stand-in for the Paper server API, written for this project: Bukkit.
package org.bukkit;

import java.util.*;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

public final class Bukkit {
    private static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() { return server; }
    /**
     * Overwrites any earlier server here, unlike Bukkit, whose setServer throws once a server has
     * been set.
     */
    public static void setServer(Server s) { server = s; }
    public static BukkitScheduler getScheduler() { return server.getScheduler(); }
    public static PluginManager getPluginManager() { return server.getPluginManager(); }
    public static Collection<Player> getOnlinePlayers() { return server.getOnlinePlayers(); }
    public static Player getPlayerExact(String name) { return server.getPlayerExact(name); }
    public static Player getPlayer(UUID id) { return server.getPlayer(id); }
    public static OfflinePlayer getOfflinePlayer(String name) { return server.getOfflinePlayer(name); }
    public static BanList getBanList(BanList.Type type) { return server.getBanList(type); }
    public static ScoreboardManager getScoreboardManager() { return server.getScoreboardManager(); }
    public static World getWorld(String name) { return server.getWorld(name); }
}
