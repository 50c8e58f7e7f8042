/*
 * Serves PlaceholderAPI placeholders under the lifehearts identifier, such as %lifehearts_lives%.
 * Each request reads current state from the plugin's life, team and locale managers, so values
 * come only for players who are online right now.
 */
package de.ralledor.lifehearts.papi;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

public class LifeHeartsExpansion extends PlaceholderExpansion {
    private final LifeHeartsPlugin plugin;

    public LifeHeartsExpansion(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public @NotNull String getIdentifier() {
        return "lifehearts";
    }

    @Override
    public @NotNull String getAuthor() {
        return "Jordan Sample";
    }

    @Override
    public @NotNull String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /**
     * Returning true keeps the expansion registered when PlaceholderAPI reloads its expansions.
     */
    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        // Offline or unresolvable players get an empty string, so the placeholder renders as blank
        // text rather than staying unreplaced.
        if (player == null || !player.isOnline() || player.getPlayer() == null) return "";

        // Parameters are lowercased first, so %lifehearts_LIVES% resolves the same as
        // %lifehearts_lives%.
        return switch (params.toLowerCase()) {
            case "lives" -> String.valueOf(plugin.getLifeManager().getLives(player.getPlayer()));
            case "team" -> plugin.getTeamManager().getDisplayName(player.getPlayer());
            case "locale" -> plugin.getLocaleManager().getCurrentLocale();
            // Unknown parameters return null, which PlaceholderAPI treats as an unrecognised
            // placeholder.
            default -> null;
        };
    }
}
