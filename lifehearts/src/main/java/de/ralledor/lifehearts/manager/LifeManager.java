/*
 * Keeps each player's life count in a cache keyed by UUID, backed by the data manager's config at
 * "players.<uuid>.lives". A value is loaded on its first read, falling back to "lives.default",
 * and is clamped into the lives.min to lives.max range. Every write goes through setLivesInMemory,
 * which updates the cache and the config together; the public callers then save, and a transfer
 * saves once after both of its writes. Death removes a life, elimination bans and kicks a player
 * with zero or fewer lives, and revive restores the default and lifts the name ban. unload and
 * clearCache drop cached values, so the next read reloads them from the config.
 */
package de.ralledor.lifehearts.manager;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.BanList;
import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public final class LifeManager {
    private final LifeHeartsPlugin plugin;
    /**
     * Holds values that are already clamped; an entry stays until unload or clearCache removes it.
     */
    private final Map<UUID, Integer> lives = new HashMap<>();

    public LifeManager(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
    }

    public int getLives(Player player) {
        return getLives(player.getUniqueId());
    }

    public int getLives(OfflinePlayer player) {
        return getLives(player.getUniqueId());
    }

    public int getLives(UUID uuid) {
        // The config is only read on the first lookup for a UUID. The stored value is clamped on
        // load: a stored 25 with lives.max 20 is cached as 20, but the config keeps 25 until the
        // next write.
        return lives.computeIfAbsent(uuid, key -> {
            int fallback = plugin.getConfig().getInt("lives.default", 3);
            int stored = plugin.getDataManager().getConfig().getInt("players." + key + ".lives", fallback);
            return clampLives(stored);
        });
    }

    public void setLives(Player player, int amount) {
        rememberName(player);
        setLives(player.getUniqueId(), amount);
    }

    public void setLives(OfflinePlayer player, int amount) {
        if (player.getName() != null) {
            rememberName(player.getUniqueId(), player.getName());
        }
        setLives(player.getUniqueId(), amount);
    }

    /**
     * Clamps the amount, updates the cache and config, and saves immediately, so each call
     * triggers its own save.
     */
    public void setLives(UUID uuid, int amount) {
        setLivesInMemory(uuid, amount);
        plugin.getDataManager().save();
    }

    public boolean transferLives(Player sender, Player recipient, int amount, int minimumAfter) {
        // All rejections return false before anything is changed. Example: a sender with 5 lives
        // giving 3 with minimumAfter 1 ends at 2, which is allowed; a recipient at 19 with a
        // maximum of 20 would reach 22, so the transfer is refused.
        if (sender.getUniqueId().equals(recipient.getUniqueId()) || amount <= 0) {
            return false;
        }

        int senderLives = getLives(sender);
        int recipientLives = getLives(recipient);
        if (senderLives - amount < minimumAfter || recipientLives + amount > getMaximumLives()) {
            return false;
        }

        rememberName(sender);
        rememberName(recipient);
        setLivesInMemory(sender.getUniqueId(), senderLives - amount);
        setLivesInMemory(recipient.getUniqueId(), recipientLives + amount);
        // Both in-memory writes land before this single save, so the two counts are persisted
        // together.
        plugin.getDataManager().save();
        return true;
    }

    private void setLivesInMemory(UUID uuid, int amount) {
        int clamped = clampLives(amount);
        lives.put(uuid, clamped);
        plugin.getDataManager().getConfig().set("players." + uuid + ".lives", clamped);
    }

    public int clampLives(int amount) {
        int min = plugin.getConfig().getInt("lives.min", 0);
        // If the config sets max below min, max is raised to min; with min 5 and max 3, every
        // amount becomes 5.
        int max = Math.max(min, plugin.getConfig().getInt("lives.max", 20));
        return Math.max(min, Math.min(max, amount));
    }

    public int getMaximumLives() {
        // Uses the same rule as clampLives, so the reported maximum matches the clamp's upper
        // bound.
        return Math.max(plugin.getConfig().getInt("lives.min", 0), plugin.getConfig().getInt("lives.max", 20));
    }

    public void clampAllOnlineLivesToBounds() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            // Clamps the cached value again against the current bounds and writes it into the
            // config, which matters after the limits in the config have been edited.
            setLivesInMemory(player.getUniqueId(), getLives(player));
        }
        plugin.getDataManager().save();
    }

    public void resetAllOnlineLivesToDefault() {
        int defaultLives = plugin.getConfig().getInt("lives.default", 3);
        for (Player player : Bukkit.getOnlinePlayers()) {
            setLivesInMemory(player.getUniqueId(), defaultLives);
        }
        plugin.getDataManager().save();
    }

    public void addLives(Player player, int amount) {
        setLives(player, getLives(player) + amount);
    }

    public void removeLives(Player player, int amount) {
        setLives(player, getLives(player) - amount);
    }

    public boolean isDead(Player player) {
        return getLives(player) <= 0;
    }

    public boolean isDead(OfflinePlayer player) {
        return getLives(player) <= 0;
    }

    @SuppressWarnings("deprecation")
    public void revivePlayer(Player player) {
        revivePlayer((OfflinePlayer) player);
    }

    @SuppressWarnings("deprecation")
    public void revivePlayer(OfflinePlayer player) {
        // The default goes through setLives, so it is clamped too, and the last-known name is
        // stored before the name ban is pardoned.
        setLives(player, plugin.getConfig().getInt("lives.default", 3));
        String name = player.getName();
        if (name != null) {
            Bukkit.getBanList(BanList.Type.NAME).pardon(name);
        }
    }

    public void handleDeath(Player player) {
        if (!plugin.getConfig().getBoolean("lives.lose-life-on-death", true)) {
            return;
        }
        // Only subtracts a life; any ban or kick happens separately, in handleElimination.
        removeLives(player, 1);
    }

    @SuppressWarnings("deprecation")
    public void handleElimination(Player player) {
        if (!isDead(player)) {
            return;
        }
        // With banning turned off, the player is only sent the "eliminated" message and stays
        // online.
        if (!plugin.getConfig().getBoolean("lives.ban-on-zero-lives", true)) {
            plugin.getLocaleManager().send(player, "eliminated");
            return;
        }
        String message = plugin.getLocaleManager().get("ban-message");
        Bukkit.getBanList(BanList.Type.NAME).addBan(player.getName(), message, null, "LifeHeartsPro");
        player.kickPlayer(message);
    }

    public void rememberName(Player player) {
        rememberName(player.getUniqueId(), player.getName());
    }

    private void rememberName(UUID uuid, String name) {
        String path = "players." + uuid + ".last-known-name";
        // Writes and saves only when the name has changed, so an unchanged name costs no disk
        // write.
        if (!name.equals(plugin.getDataManager().getConfig().getString(path))) {
            plugin.getDataManager().getConfig().set(path, name);
            plugin.getDataManager().save();
        }
    }

    /**
     * Only the cache entry is dropped; the config still holds the value, and the next getLives
     * reloads it.
     */
    public void unload(UUID uuid) {
        lives.remove(uuid);
    }

    public void clearCache() {
        lives.clear();
    }
}
