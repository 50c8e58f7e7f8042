package de.ralledor.lifehearts.manager;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Plays the sound that sounds.yml gives a message key. A player hears the same key at most once
 * inside the cooldown, so a message followed by its explicit sound, or a blocked hit on every tick,
 * plays once; different keys each play.
 */
public final class SoundManager {

    private final LifeHeartsPlugin plugin;
    private final Map<UUID, Map<String, Long>> lastPlayed = new HashMap<>();
    private YamlConfiguration config;

    public SoundManager(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        config = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "sounds.yml"));
    }

    public void play(Player player, String key) {
        String sound = config.getString("sounds." + key);
        if (!config.getBoolean("enabled", true) || sound == null || sound.isBlank()) {
            return;
        }

        long now = System.currentTimeMillis();
        Map<String, Long> played = lastPlayed.computeIfAbsent(player.getUniqueId(), uuid -> new HashMap<>());
        Long last = played.get(key);
        if (last != null && now - last < config.getLong("cooldown-ms", 250L)) {
            return;
        }
        played.put(key, now);
        player.playSound(player.getLocation(), sound, (float) config.getDouble("volume", 1.0), (float) config.getDouble("pitch", 1.0));
    }

    public void unload(UUID uuid) {
        lastPlayed.remove(uuid);
    }
}
