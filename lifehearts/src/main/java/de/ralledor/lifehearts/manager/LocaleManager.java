/*
 * Loads the message file for the locale set in config.yml and formats messages for command
 * senders. reload picks the file and falls back to en_us when it is missing. getRaw supplies the
 * raw text, replace fills in placeholders, and send adds the prefix, translates colours and plays
 * the key's sound for players.
 */
package de.ralledor.lifehearts.manager;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.util.ColorUtil;

import java.io.File;

import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Reads the messages of lang/<locale>.yml. A key that the file lacks is shown as the key itself.
 */
public final class LocaleManager {

    private static final String FALLBACK_LOCALE = "en_us";

    private final LifeHeartsPlugin plugin;
    private YamlConfiguration messages;
    private String currentLocale;

    public LocaleManager(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        reload();
    }

    public void reload() {
        // With no locale key in config.yml, en_us is used.
        currentLocale = plugin.getConfig().getString("locale", FALLBACK_LOCALE);
        File file = new File(plugin.getDataFolder(), "lang/" + currentLocale + ".yml");

        // If the fallback file is missing as well, loadConfiguration gives an empty configuration,
        // so every message shows its key.
        if (!file.exists()) {
            plugin.getLogger().warning("Language file lang/" + currentLocale + ".yml not found, using " + FALLBACK_LOCALE + ".");
            currentLocale = FALLBACK_LOCALE;
            file = new File(plugin.getDataFolder(), "lang/" + FALLBACK_LOCALE + ".yml");
        }

        messages = YamlConfiguration.loadConfiguration(file);
    }

    public String getCurrentLocale() {
        return currentLocale;
    }

    public String getRaw(String key) {
        // The key is its own default, so a missing entry shows up as its name, such as
        // "heart-usage".
        return messages.getString(key, key);
    }

    public String get(String key) {
        return ColorUtil.colorize(getRaw(key));
    }

    public void send(CommandSender sender, String key, String... replacements) {
        // The prefix is added before colour translation, so & codes in the prefix, the message and
        // the replaced values are all converted.
        sender.sendMessage(ColorUtil.colorize(getRaw("prefix") + replace(getRaw(key), replacements)));

        // Console and other non-player senders get the text but no sound.
        if (sender instanceof Player player) {
            playSound(player, key);
        }
    }

    /**
     * Replaces each placeholder with the value after it, for example ("%team%", "Red").
     */
    public String replace(String text, String... replacements) {
        // Works in pairs; a leftover last element is ignored, so ("%a%", "1", "%b%") replaces only
        // %a%.
        for (int i = 0; i + 1 < replacements.length; i += 2) {
            text = text.replace(replacements[i], replacements[i + 1]);
        }
        return text;
    }

    public void playSound(Player player, String key) {
        plugin.getSoundManager().play(player, key);
    }
}
