/*
 * A repeating runnable that sends every online player an action bar showing their lives and team.
 * When actionbar.mode is "heart" (ignoring case) it draws red and gray heart symbols; any other
 * mode fills the text placeholders. All settings and the maximum life count are read once in the
 * constructor, so config changes only take effect in a newly created task. The rendered text uses
 * & colour codes and is turned into a component by the legacy ampersand serializer.
 */
package de.ralledor.lifehearts.task;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.TeamManager;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public final class ActionBarTask extends BukkitRunnable {

    /**
     * These defaults only detect an unchanged config value. A value that is missing, blank or
     * equal to a default is replaced by the locale's raw "actionbar" or "actionbar-heart" text.
     */
    private static final String DEFAULT_DISPLAY = "&c❤ &fLives: &a%lives% &c❤ &8| &bTeam: &f%team%";
    private static final String DEFAULT_HEART = "&c%red_hearts%&7%gray_hearts% &8| &bTeam: &f%team%";
    private static final LegacyComponentSerializer LEGACY = LegacyComponentSerializer.legacyAmpersand();

    private final LifeManager lifeManager;
    private final TeamManager teamManager;
    private final String mode;
    private final String displayFormat;
    private final String heartFormat;
    private final String redHeart;
    private final String grayHeart;
    private final String noTeam;
    /**
     * Captured once, so the row of hearts always has this many symbols until the task is rebuilt.
     */
    private final int maximumLives;

    public ActionBarTask(LifeHeartsPlugin plugin) {
        this.lifeManager = plugin.getLifeManager();
        this.teamManager = plugin.getTeamManager();
        this.mode = plugin.getConfig().getString("actionbar.mode", "display");
        this.maximumLives = lifeManager.getMaximumLives();
        this.redHeart = normalizeSymbol(plugin.getConfig().getString("actionbar.heart-symbol", "❤"));
        this.grayHeart = normalizeSymbol(plugin.getConfig().getString("actionbar.gray-heart-symbol", "❤"));

        String configuredDisplay = plugin.getConfig().getString("actionbar.display-format", DEFAULT_DISPLAY);
        this.displayFormat = (configuredDisplay == null || configuredDisplay.isBlank()
                || DEFAULT_DISPLAY.equals(configuredDisplay))
                ? plugin.getLocaleManager().getRaw("actionbar")
                : configuredDisplay;

        String configuredHeart = plugin.getConfig().getString("actionbar.heart-format", DEFAULT_HEART);
        this.heartFormat = (configuredHeart == null || configuredHeart.isBlank()
                || DEFAULT_HEART.equals(configuredHeart))
                ? plugin.getLocaleManager().getRaw("actionbar-heart")
                : configuredHeart;

        // Unlike the format strings, this is resolved with get, not getRaw.
        this.noTeam = plugin.getLocaleManager().get("team-none");
    }

    @Override
    public void run() {
        for (Player player : Bukkit.getOnlinePlayers()) {
            int lives = lifeManager.getLives(player);
            String team = teamManager.getTeam(player);
            String rendered;
            if ("heart".equalsIgnoreCase(mode)) {
                rendered = renderHearts(lives, team == null ? noTeam : team);
            } else {
                // Display mode fills only %lives% and %team%. The team is replaced last, so any
                // placeholder-like text inside a team name is left as it is.
                rendered = displayFormat
                        .replace("%lives%", Integer.toString(lives))
                        .replace("%team%", team == null ? noTeam : team);
            }

            Component component = LEGACY.deserialize(rendered);
            player.sendActionBar(component);
        }
    }

    private String renderHearts(int lives, String team) {
        // Example: with a maximum of 10, 7 lives gives 7 red and 3 gray hearts, and 12 lives gives
        // 10 red and 0 gray. Negative lives show all hearts gray.
        int active = Math.max(0, Math.min(maximumLives, lives));
        int missing = Math.max(0, maximumLives - active);
        String red = redHeart.repeat(active);
        String gray = grayHeart.repeat(missing);

        return heartFormat
                .replace("%hearts%", red + gray)
                .replace("%red_hearts%", red)
                .replace("%gray_hearts%", gray)
                .replace("%lives%", Integer.toString(lives))
                .replace("%team%", team);
    }

    private static String normalizeSymbol(String symbol) {
        if (symbol == null) {
            return "❤";
        }
        // Strips U+FE0F characters. A symbol that is empty or only whitespace after stripping
        // falls back to the default heart.
        String normalized = symbol.replace("\uFE0F", "");
        return normalized.isBlank() ? "❤" : normalized;
    }
}
