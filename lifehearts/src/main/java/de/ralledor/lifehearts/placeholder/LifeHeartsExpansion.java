/*
 * Provides placeholder values under the "lifehearts" identifier: lives, team, team_size and locale
 * for a player. The values are read from the life and team managers, which are captured in the
 * constructor, and from the locale manager. persist returning true keeps the expansion registered
 * when the placeholder library reloads.
 */
package de.ralledor.lifehearts.placeholder;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.TeamManager;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.entity.Player;

public class LifeHeartsExpansion extends PlaceholderExpansion {

    private final LifeHeartsPlugin plugin;
    private final LifeManager lifeManager;
    private final TeamManager teamManager;

    public LifeHeartsExpansion(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        // The managers are fetched once here, so the plugin must have created them before this
        // expansion is built.
        this.lifeManager = plugin.getLifeManager();
        this.teamManager = plugin.getTeamManager();
    }

    @Override
    public String getIdentifier() {
        return "lifehearts";
    }

    @Override
    public String getAuthor() {
        return "ExampleDev";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public boolean persist() {
        return true;
    }

    @Override
    public String onPlaceholderRequest(Player player, String identifier) {
        // Without a player, return an empty string
        if (player == null) return "";

        if (identifier.equals("lives")) {
            return String.valueOf(lifeManager.getLives(player));
        }

        if (identifier.equals("team")) {
            String team = teamManager.getTeam(player);
            // Falls back to the fixed text "None" rather than a localized string.
            return team == null ? "None" : team;
        }

        // Number of members in the player's team
        if (identifier.equals("team_size")) {
            String team = teamManager.getTeam(player);
            if (team == null) return "0";
            // Counts the members of the team as the team manager reports them.
            return String.valueOf(teamManager.getTeamMembers(team).size());
        }

        if (identifier.equals("locale")) {
            return plugin.getLocaleManager().getCurrentLocale();
        }

        // Returning null tells the placeholder library that the identifier is unknown, so it
        // leaves the placeholder unresolved.
        return null;
    }
}
