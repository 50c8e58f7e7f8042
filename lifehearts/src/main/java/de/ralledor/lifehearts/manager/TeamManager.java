/*
 * Keeps player teams in memory, keyed by the lowercased, trimmed team name, and mirrors each team
 * into the plugin data config under "teams.<key>", loading it once at construction. Membership
 * changes update the members sets, the reverse member-to-team index, owners and display names
 * together, then either save the team's section or delete it when the team goes away. The same
 * state drives glowing: a team's chosen colour, or an enemy colour when enemy glowing is on, is
 * shown by putting the player's name into a scoreboard team whose name starts with "lhpg". That
 * scoreboard is the main one, a private one per viewer in enemy mode, or whatever scoreboard the
 * viewer already has. handleJoin and handleQuit keep this in step with who is online, and shutdown
 * unregisters every "lhpg" team.
 */
package de.ralledor.lifehearts.manager;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.scoreboard.Scoreboard;
import org.bukkit.scoreboard.Team;

public class TeamManager {

    private final LifeHeartsPlugin plugin;
    /**
     * Team key to the owner's UUID; the owner is the only player allowed to invite, kick or
     * disband through the non-admin methods.
     */
    private final Map<String, UUID> owners = new HashMap<>();
    /**
     * Team key to member UUIDs. A team exists exactly when it has an entry here, and teamExists,
     * getTeams and the size checks all read this map.
     */
    private final Map<String, Set<UUID>> members = new HashMap<>();
    /**
     * Reverse index of members: every UUID in a members set maps back to that set's key, so one
     * player belongs to at most one team and lookups by player avoid scanning all teams.
     */
    private final Map<UUID, String> teamByMember = new HashMap<>();
    /**
     * Team key to the name as first typed, trimmed but with its case kept, for example "Red"
     * stored under "red".
     */
    private final Map<String, String> displayNames = new HashMap<>();
    /**
     * Pending invites, held only in memory: target UUID to team key. A target can hold one invite
     * at a time, so a newer invite replaces an older one.
     */
    private final Map<UUID, String> invites = new HashMap<>();
    /**
     * Team key to the colour its members glow in for their own team, and for teamless viewers too.
     */
    private final Map<String, ChatColor> glowingColors = new HashMap<>();
    /**
     * Private scoreboards created in enemy-glowing mode, one per viewer UUID, so each viewer can
     * see other players in a different colour.
     */
    private final Map<UUID, Scoreboard> viewerGlowScoreboards = new HashMap<>();
    /**
     * True once glow teams may have been placed anywhere; syncAllGlowing uses it to skip the full
     * clearing pass when nothing was shown.
     */
    private boolean glowStateActive;

    /**
     * Fixed list of names returned by getGlowingColorNames; all but "off" are ChatColor names that
     * parseGlowingColor accepts, and "off" parses to null, which turns glowing off.
     */
    private static final List<String> GLOWING_COLOR_NAMES = List.of(
            "black",
            "dark_blue",
            "dark_green",
            "dark_aqua",
            "dark_red",
            "dark_purple",
            "gold",
            "gray",
            "dark_gray",
            "blue",
            "green",
            "aqua",
            "red",
            "light_purple",
            "yellow",
            "white",
            "off"
    );

    public TeamManager(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        // Loading here fills the maps before any other method runs, so the manager is usable right
        // after construction.
        loadPersistentData();
    }

    /**
     * Checks run in order: the name's form, then a case-insensitive clash with an existing key
     * ("Red" clashes with "red"), then whether teams are enabled in the config. The creator then
     * leaves any current team, which disbands it if they own it, and becomes the owner and sole
     * member.
     */
    public boolean createTeam(Player player, String teamName) {
        if (!isValidTeamName(teamName)) {
            return false;
        }

        String normalized = normalize(teamName);
        if (members.containsKey(normalized)) {
            return false;
        }

        if (!plugin.getConfig().getBoolean("teams.enabled", true)) {
            return false;
        }

        leaveTeam(player);

        Set<UUID> teamSet = new HashSet<>();
        teamSet.add(player.getUniqueId());
        members.put(normalized, teamSet);
        teamByMember.put(player.getUniqueId(), normalized);
        displayNames.put(normalized, teamName.trim());
        owners.put(normalized, player.getUniqueId());

        saveTeam(normalized);
        // Makes the creator glow for viewers if the new team already has a colour, which only
        // happens when stale glowing data exists.
        applyGlowing(player);
        return true;
    }

    /**
     * Returns the display name rather than the key, or null when the player has no team.
     */
    public String getTeam(Player player) {
        String teamKey = getTeamKey(player);
        return teamKey == null ? null : getDisplayName(teamKey);
    }

    /**
     * The player's team display name, or the locale's team-none text for a player without a team.
     */
    public String getDisplayName(Player player) {
        String team = getTeam(player);
        return team == null ? plugin.getLocaleManager().get("team-none") : team;
    }

    private String getTeamKey(Player player) {
        return player == null ? null : teamByMember.get(player.getUniqueId());
    }

    /**
     * False for a null or teamless player, since getTeamKey yields null in both cases.
     */
    public boolean isOwner(Player player) {
        String teamName = getTeamKey(player);
        if (teamName == null) {
            return false;
        }

        UUID owner = owners.get(teamName);
        return owner != null && owner.equals(player.getUniqueId());
    }

    /**
     * Only the target's membership is checked here, not any pending invite, so a second invite
     * overwrites the first. The size limit is checked again in acceptInvite because the team may
     * fill up in between.
     */
    public boolean invite(Player owner, Player target) {
        if (owner == null || target == null) {
            return false;
        }

        String teamName = getTeamKey(owner);
        if (teamName == null) {
            return false;
        }

        UUID teamOwner = owners.get(teamName);
        if (teamOwner == null || !teamOwner.equals(owner.getUniqueId())) {
            return false;
        }

        if (isInAnyTeam(target)) {
            return false;
        }

        // Defaults to 5 members when the config key is absent.
        int maxMembers = plugin.getConfig().getInt("teams.max-members", 5);
        if (getTeamSize(teamName) >= maxMembers) {
            return false;
        }

        invites.put(target.getUniqueId(), teamName);
        return true;
    }

    public boolean acceptInvite(Player player) {
        if (player == null) {
            return false;
        }

        // The invite is taken out before any check, so a failed accept, for example because the
        // team was full or no longer exists, still uses up the invite.
        String teamName = invites.remove(player.getUniqueId());
        if (teamName == null) {
            return false;
        }

        Set<UUID> teamSet = members.get(teamName);
        if (teamSet == null) {
            return false;
        }

        int maxMembers = plugin.getConfig().getInt("teams.max-members", 5);
        if (teamSet.size() >= maxMembers) {
            return false;
        }

        // Leaving first means accepting while owning another team disbands that team; invite
        // already refused targets in a team, so this matters when the player joined or created a
        // team after being invited.
        leaveTeam(player);
        teamSet.add(player.getUniqueId());
        teamByMember.put(player.getUniqueId(), teamName);
        saveTeam(teamName);
        applyGlowing(player);
        return true;
    }

    /**
     * An owner leaving always disbands the whole team; any other member leaving either removes an
     * emptied team or saves the smaller member list. Glow entries are cleared before the team data
     * changes, while the player's name is still known.
     */
    public void leaveTeam(Player player) {
        if (player == null) {
            return;
        }

        String teamName = getTeamKey(player);
        if (teamName == null) {
            return;
        }

        Set<UUID> teamSet = members.get(teamName);
        if (teamSet == null) {
            return;
        }

        teamSet.remove(player.getUniqueId());
        teamByMember.remove(player.getUniqueId());
        clearGlowing(player);

        UUID teamOwner = owners.get(teamName);
        if (teamOwner != null && teamOwner.equals(player.getUniqueId())) {
            removeTeam(teamName);
            return;
        }

        if (teamSet.isEmpty()) {
            removeTeam(teamName);
        } else {
            saveTeam(teamName);
        }
    }

    /**
     * Only the owner may kick, never themselves, and only a current member. Unlike
     * adminKickPlayerFromTeam, no invite held by the target is removed here.
     */
    public boolean kick(Player owner, Player target) {
        if (owner == null || target == null) {
            return false;
        }

        String teamName = getTeamKey(owner);
        if (teamName == null) {
            return false;
        }

        UUID teamOwner = owners.get(teamName);
        if (teamOwner == null || !teamOwner.equals(owner.getUniqueId())) {
            return false;
        }

        if (owner.getUniqueId().equals(target.getUniqueId())) {
            return false;
        }

        Set<UUID> teamSet = members.get(teamName);
        if (teamSet == null || !teamSet.contains(target.getUniqueId())) {
            return false;
        }

        teamSet.remove(target.getUniqueId());
        teamByMember.remove(target.getUniqueId());
        saveTeam(teamName);
        clearGlowing(target);
        return true;
    }

    /**
     * Only the owner may disband; removeTeam then drops every member, invite and glow entry of the
     * team.
     */
    public boolean disband(Player player) {
        if (player == null) {
            return false;
        }

        String teamName = getTeamKey(player);
        if (teamName == null) {
            return false;
        }

        UUID teamOwner = owners.get(teamName);
        if (teamOwner == null || !teamOwner.equals(player.getUniqueId())) {
            return false;
        }

        removeTeam(teamName);
        return true;
    }

    /**
     * Skips the owner-only rule and the invite step but still keeps the member limit, so adding to
     * a full team fails even for an admin.
     */
    public boolean adminAddPlayerToTeam(Player player, String teamName) {
        if (player == null || !teamExists(teamName)) {
            return false;
        }

        String normalized = normalize(teamName);
        Set<UUID> teamSet = members.get(normalized);
        int maxMembers = plugin.getConfig().getInt("teams.max-members", 5);
        if (teamSet == null || teamSet.size() >= maxMembers) {
            return false;
        }

        // A player already in this team stays in it; leaving first would disband a team they own.
        if (!normalized.equals(getTeamKey(player))) {
            leaveTeam(player);
        }
        teamSet.add(player.getUniqueId());
        teamByMember.put(player.getUniqueId(), normalized);
        saveTeam(normalized);
        applyGlowing(player);
        return true;
    }

    /**
     * Removing the owner this way disbands the whole team, as leaveTeam does; for another member
     * their pending invite is also dropped.
     */
    public boolean adminKickPlayerFromTeam(Player player, String teamName) {
        if (player == null || !teamExists(teamName)) {
            return false;
        }

        String normalized = normalize(teamName);
        Set<UUID> teamSet = members.get(normalized);
        // Set.remove returns false when the player was not in this team, which doubles as the
        // membership check.
        if (teamSet == null || !teamSet.remove(player.getUniqueId())) {
            return false;
        }

        teamByMember.remove(player.getUniqueId());
        UUID teamOwner = owners.get(normalized);
        if (teamOwner != null && teamOwner.equals(player.getUniqueId())) {
            removeTeam(normalized);
            return true;
        }

        invites.remove(player.getUniqueId());
        saveTeam(normalized);
        clearGlowing(player);
        return true;
    }

    /**
     * Accepts the name in any case, since both teamExists and removeTeam normalize it.
     */
    public boolean adminDisbandTeam(String teamName) {
        if (!teamExists(teamName)) {
            return false;
        }
        removeTeam(normalize(teamName));
        return true;
    }

    /**
     * Players hurt each other freely unless both are in the same team; then the friendly-fire
     * setting decides, and it defaults to false.
     */
    public boolean canDamage(Player attacker, Player victim) {
        String attackerTeam = getTeamKey(attacker);
        String victimTeam = getTeamKey(victim);
        if (attackerTeam == null || victimTeam == null) {
            return true;
        }
        if (!attackerTeam.equalsIgnoreCase(victimTeam)) {
            return true;
        }
        return plugin.getConfig().getBoolean("teams.friendly-fire", false);
    }

    /**
     * Online members appear by name and offline ones by their UUID string, so the result mixes
     * both forms; a null or unknown team gives an empty set.
     */
    public Set<String> getTeamMembers(String teamName) {
        Set<String> names = new HashSet<>();
        if (teamName == null) {
            return names;
        }

        Set<UUID> teamSet = members.get(normalize(teamName));
        if (teamSet == null) {
            return names;
        }

        for (UUID uuid : teamSet) {
            Player onlinePlayer = Bukkit.getPlayer(uuid);
            names.add(onlinePlayer != null ? onlinePlayer.getName() : uuid.toString());
        }
        return names;
    }

    /**
     * Unordered display names, one per team key.
     */
    public Set<String> getTeams() {
        Set<String> teams = new HashSet<>();
        for (String teamKey : members.keySet()) {
            teams.add(getDisplayName(teamKey));
        }
        return teams;
    }

    /**
     * Natural String order is case-sensitive, so "Zeta" sorts before "alpha".
     */
    public List<String> getSortedTeams() {
        List<String> sortedTeams = new ArrayList<>(getTeams());
        Collections.sort(sortedTeams);
        return sortedTeams;
    }

    /**
     * Zero for a null name as well as for an unknown team.
     */
    public int getTeamSize(String teamName) {
        if (teamName == null) {
            return 0;
        }
        Set<UUID> teamSet = members.get(normalize(teamName));
        return teamSet == null ? 0 : teamSet.size();
    }

    /**
     * getTeam is non-null exactly when the player is in teamByMember, because getDisplayName falls
     * back to the key.
     */
    public boolean isInAnyTeam(Player player) {
        return getTeam(player) != null;
    }

    public boolean hasInvite(Player player) {
        return invites.containsKey(player.getUniqueId());
    }

    /**
     * Only players both found by UUID and online are returned; an empty list for a null or unknown
     * team.
     */
    public List<Player> getOnlineTeamPlayers(String teamName) {
        List<Player> players = new ArrayList<>();
        if (teamName == null) {
            return players;
        }

        Set<UUID> teamSet = members.get(normalize(teamName));
        if (teamSet == null) {
            return players;
        }

        for (UUID uuid : teamSet) {
            Player player = Bukkit.getPlayer(uuid);
            if (player != null && player.isOnline()) {
                players.add(player);
            }
        }
        return players;
    }

    public boolean teamExists(String teamName) {
        return teamName != null && members.containsKey(normalize(teamName));
    }

    /**
     * Returns false only when the team does not exist. A colour is stored in memory and in the
     * data config, saved at once, and applied to the team's online members.
     */
    public boolean setTeamGlowing(String teamName, ChatColor color) {
        if (!teamExists(teamName)) {
            return false;
        }

        String normalized = normalize(teamName);
        // A null colour turns glowing off: the stored key is deleted, the scoreboard teams are
        // removed, and the rest of the team is saved again. With enemy glowing on, the members are
        // synced again so enemy viewers keep seeing them in the enemy colour.
        if (color == null) {
            glowingColors.remove(normalized);
            plugin.getDataManager().getConfig().set("teams." + normalized + ".glowing", null);
            plugin.getDataManager().save();
            clearTeamGlowing(normalized);
            saveTeam(normalized);
            if (isEnemyGlowingEnabled()) {
                applyTeamGlowing(normalized);
            }
            return true;
        }

        glowingColors.put(normalized, color);
        plugin.getDataManager().getConfig().set("teams." + normalized + ".glowing", color.name());
        plugin.getDataManager().save();
        applyTeamGlowing(normalized);
        return true;
    }

    public ChatColor parseGlowingColor(String input) {
        if (input == null || input.isBlank()) {
            return null;
        }

        // Dashes become underscores so "dark-red" and "dark_red" both reach DARK_RED below; the
        // off words return the same null as unreadable input, so callers cannot tell them apart.
        String normalized = input.trim().toLowerCase(Locale.ROOT).replace('-', '_');
        if (normalized.equals("off") || normalized.equals("none") || normalized.equals("false") || normalized.equals("disable")) {
            return null;
        }

        // Colour-code form such as "&c" or "§c": the second character is looked up, so "&c" gives
        // RED. Format codes such as "&l" are refused because isColor is false for them.
        if (normalized.length() == 2 && (normalized.charAt(0) == '&' || normalized.charAt(0) == '\u00A7')) {
            ChatColor color = ChatColor.getByChar(normalized.charAt(1));
            return color != null && color.isColor() ? color : null;
        }

        // A bare code character such as "c" is handled the same way without the prefix.
        if (normalized.length() == 1) {
            ChatColor color = ChatColor.getByChar(normalized.charAt(0));
            return color != null && color.isColor() ? color : null;
        }

        // Full names: "light_purple" becomes LIGHT_PURPLE through valueOf; a format name such as
        // "bold" resolves but is refused by isColor, and an unknown name throws and gives null.
        try {
            ChatColor color = ChatColor.valueOf(normalized.toUpperCase(Locale.ROOT));
            return color.isColor() ? color : null;
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public List<String> getGlowingColorNames() {
        return GLOWING_COLOR_NAMES;
    }

    /**
     * Updates only how this one player is shown to every online viewer, not what this player sees.
     */
    public void applyGlowing(Player player) {
        syncGlowingForTarget(player);
    }

    /**
     * The player is synced first as a viewer, building their own scoreboard view of everyone
     * online, then as a target so others see them. Nothing is done when glowing is disabled in the
     * config.
     */
    public void handleJoin(Player player) {
        if (!isGlowingEnabled()) {
            return;
        }
        syncGlowingForViewer(player);
        syncGlowingForTarget(player);
    }

    /**
     * The player's private scoreboard is dropped before clearGlowing so it is not searched; the
     * player's name is still removed from the main and all remaining scoreboards.
     */
    public void handleQuit(Player player) {
        invites.remove(player.getUniqueId());
        viewerGlowScoreboards.remove(player.getUniqueId());
        clearGlowing(player);
    }

    /**
     * Unregisters every "lhpg" team and returns viewers from their private scoreboards to the main
     * one before the maps are emptied.
     */
    public void shutdown() {
        clearAllLifeHeartsGlowing();
        invites.clear();
        viewerGlowScoreboards.clear();
    }

    public void applyAllGlowing() {
        syncAllGlowing();
    }

    /**
     * Boards of players who went offline are dropped first. When glowing is disabled, or no team
     * has a colour and enemy glowing is off, existing glow is cleared only if glowStateActive says
     * some was set. In main-scoreboard mode all viewers share one board; otherwise each online
     * viewer is synced on the board getGlowScoreboard gives them.
     */
    public void syncAllGlowing() {
        cleanupStaleGlowScoreboards();
        if (!isGlowingEnabled()) {
            if (glowStateActive) {
                clearAllLifeHeartsGlowing();
            }
            return;
        }

        if (glowingColors.isEmpty() && !isEnemyGlowingEnabled()) {
            if (glowStateActive) {
                clearAllLifeHeartsGlowing();
            }
            return;
        }

        glowStateActive = true;

        if (shouldUseMainScoreboardMode()) {
            releaseViewerGlowScoreboards();
            syncMainScoreboardGlowing();
            return;
        }

        // Without enemy glowing no private boards are needed, so viewers are sent back to the main
        // scoreboard and synced on that.
        if (!isEnemyGlowingEnabled()) {
            releaseViewerGlowScoreboards();
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            syncGlowingForViewer(viewer);
        }
    }

    /**
     * Every team map and all invites are emptied before loading, so stored data fully replaces
     * in-memory state; the private viewer scoreboards are kept and reused by the following sync.
     */
    public void reloadPersistentData() {
        members.clear();
        teamByMember.clear();
        owners.clear();
        displayNames.clear();
        glowingColors.clear();
        invites.clear();
        loadPersistentData();
        applyAllGlowing();
    }

    /**
     * Does nothing for an unknown team, a null location or one without a world. The spawn is
     * written under the team's section and survives saveTeam, which only sets its own keys.
     */
    public void setTeamSpawn(String teamName, Location location) {
        if (!teamExists(teamName) || location == null || location.getWorld() == null) {
            return;
        }

        String normalized = normalize(teamName);
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.world", location.getWorld().getName());
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.x", location.getX());
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.y", location.getY());
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.z", location.getZ());
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.yaw", location.getYaw());
        plugin.getDataManager().getConfig().set("teams." + normalized + ".spawn.pitch", location.getPitch());
        plugin.getDataManager().save();
    }

    public Location getTeamSpawn(String teamName) {
        if (teamName == null) {
            return null;
        }

        // Missing coordinates read as 0.0; a world name that is absent or not loaded gives null.
        String path = "teams." + normalize(teamName) + ".spawn";
        String worldName = plugin.getDataManager().getConfig().getString(path + ".world");
        if (worldName == null || Bukkit.getWorld(worldName) == null) {
            return null;
        }

        return new Location(
                Bukkit.getWorld(worldName),
                plugin.getDataManager().getConfig().getDouble(path + ".x"),
                plugin.getDataManager().getConfig().getDouble(path + ".y"),
                plugin.getDataManager().getConfig().getDouble(path + ".z"),
                (float) plugin.getDataManager().getConfig().getDouble(path + ".yaw"),
                (float) plugin.getDataManager().getConfig().getDouble(path + ".pitch")
        );
    }

    /**
     * Lowercases before trimming, so "  Red " becomes "red".
     */
    private String normalize(String value) {
        return value.toLowerCase(Locale.ROOT).trim();
    }

    private boolean isValidTeamName(String teamName) {
        if (teamName == null) {
            return false;
        }
        String trimmed = teamName.trim();
        // The minimum is at least 1 and defaults to 3; the maximum defaults to 16, is capped at 32
        // and never falls below the minimum. A configured maximum of 2 with the default minimum
        // gives a maximum of 3, and 50 gives 32.
        int minLength = Math.max(1, plugin.getConfig().getInt("teams.name.min-length", 3));
        int maxLength = Math.max(minLength, Math.min(32, plugin.getConfig().getInt("teams.name.max-length", 16)));
        // Only letters, digits, underscore and hyphen are allowed, so spaces can appear only at
        // the ends and are trimmed off.
        return trimmed.length() >= minLength
                && trimmed.length() <= maxLength
                && trimmed.matches("[A-Za-z0-9_-]+");
    }

    private void clearInviteReferences(String lowerTeamName) {
        // Drops every pending invite that points to the given team.
        invites.entrySet().removeIf(entry -> entry.getValue().equalsIgnoreCase(lowerTeamName));
    }

    /**
     * Each stored section is read independently: unreadable owner or member UUIDs are logged and
     * skipped. The stored section name is normalized, so sections that differ only by case share
     * one key.
     */
    private void loadPersistentData() {
        ConfigurationSection teamsSection = plugin.getDataManager().getConfig().getConfigurationSection("teams");
        if (teamsSection == null) {
            return;
        }

        for (String storedName : teamsSection.getKeys(false)) {
            String teamKey = normalize(storedName);
            String displayName = teamsSection.getString(storedName + ".name", storedName);
            String ownerValue = teamsSection.getString(storedName + ".owner");
            List<String> memberValues = teamsSection.getStringList(storedName + ".members");

            if (ownerValue != null && !ownerValue.isBlank()) {
                try {
                    owners.put(teamKey, UUID.fromString(ownerValue));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Ignoring invalid owner UUID for stored team " + storedName + ": " + ownerValue);
                }
            }

            Set<UUID> parsedMembers = new HashSet<>();
            for (String memberValue : memberValues) {
                try {
                    parsedMembers.add(UUID.fromString(memberValue));
                } catch (IllegalArgumentException exception) {
                    plugin.getLogger().warning("Ignoring invalid member UUID for stored team " + storedName + ": " + memberValue);
                }
            }

            if (!parsedMembers.isEmpty()) {
                // A player found in an earlier section keeps that team; putIfAbsent both records
                // the first team and reports the clash, and the duplicate is removed from this
                // team's set.
                parsedMembers.removeIf(uuid -> {
                    String previousTeam = teamByMember.putIfAbsent(uuid, teamKey);
                    if (previousTeam == null) {
                        return false;
                    }
                    plugin.getLogger().warning("Player " + uuid + " is stored in multiple teams; keeping " + previousTeam + ".");
                    return true;
                });
            }

            // A team left with no valid members is not registered, so it gets no display name or
            // glowing colour.
            if (!parsedMembers.isEmpty()) {
                members.put(teamKey, parsedMembers);
                displayNames.put(teamKey, displayName);
            }

            ChatColor color = parseGlowingColor(teamsSection.getString(storedName + ".glowing"));
            if (color != null && members.containsKey(teamKey)) {
                glowingColors.put(teamKey, color);
            }
        }
    }

    /**
     * The member set is copied before iterating so membership can be changed during clearing. The
     * two-argument remove clears a member's index entry only while it still points to this team,
     * so a player already moved to another team keeps their new mapping.
     */
    private void removeTeam(String teamName) {
        String normalized = normalize(teamName);
        Set<UUID> teamSet = members.getOrDefault(normalized, Set.of());

        for (UUID uuid : new HashSet<>(teamSet)) {
            teamByMember.remove(uuid, normalized);
            Player onlinePlayer = Bukkit.getPlayer(uuid);
            if (onlinePlayer != null) {
                clearGlowing(onlinePlayer);
            }
        }

        members.remove(normalized);
        owners.remove(normalized);
        displayNames.remove(normalized);
        clearInviteReferences(normalized);
        clearTeamGlowing(normalized);
        // Deletes the whole config section, including members, glowing colour and spawn, and
        // saves.
        removeTeamData(normalized);
    }

    /**
     * Reuses the scoreboard team if it is already registered, since registering the same name
     * twice on one scoreboard is not allowed.
     */
    private Team getOrCreateScoreboardTeam(Scoreboard scoreboard, String teamName) {
        String entryName = scoreboardTeamName(teamName);
        Team scoreboardTeam = scoreboard.getTeam(entryName);
        if (scoreboardTeam == null) {
            scoreboardTeam = scoreboard.registerNewTeam(entryName);
        }
        return scoreboardTeam;
    }

    /**
     * Marks glow as active even when no member is online, so a later sync knows there may be state
     * to clear.
     */
    private void applyTeamGlowing(String teamName) {
        glowStateActive = true;
        for (Player member : getOnlineTeamPlayers(teamName)) {
            applyGlowing(member);
        }
    }

    /**
     * The entry is first taken out of every "lhpg" team, so after this call it sits in exactly one
     * plugin team on this scoreboard. The team colour sets the glow outline colour and the prefix
     * colours the name.
     */
    private void addGlowingEntry(Scoreboard scoreboard, String teamName, ChatColor color, String entry) {
        removeEntryFromGlowTeams(scoreboard, entry);

        Team scoreboardTeam = getOrCreateScoreboardTeam(scoreboard, teamName);
        scoreboardTeam.setColor(color);
        scoreboardTeam.setPrefix(color.toString());
        if (!scoreboardTeam.hasEntry(entry)) {
            scoreboardTeam.addEntry(entry);
        }
    }

    /**
     * Moves every online player to the main scoreboard, then gives each online player their own
     * team colour there, or removes them from the plugin teams and stops their glow when their
     * team has no colour.
     */
    private void syncMainScoreboardGlowing() {
        Scoreboard mainScoreboard = Bukkit.getScoreboardManager().getMainScoreboard();

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (viewer.getScoreboard() == mainScoreboard) {
                continue;
            }
            viewer.setScoreboard(mainScoreboard);
        }

        for (Player target : Bukkit.getOnlinePlayers()) {
            String targetTeam = getTeamKey(target);
            ChatColor color = getOwnTeamGlowColor(target);

            if (color == null) {
                clearEntryFromLifeHeartsTeams(mainScoreboard, target.getName());
                target.setGlowing(false);
                continue;
            }

            addGlowingEntry(mainScoreboard, targetTeam, color, target.getName());
            target.setGlowing(true);
        }
    }

    /**
     * Glowing is a flag on the target that every viewer sees, while its colour comes from the
     * scoreboard; so a target hidden from this viewer stops glowing only when no other viewer
     * should see it glow.
     */
    private void syncGlowingForViewer(Player viewer) {
        Scoreboard scoreboard = getGlowScoreboard(viewer);
        for (Player target : Bukkit.getOnlinePlayers()) {
            ChatColor color = getViewerGlowColor(viewer, target);
            if (color == null) {
                clearEntryFromLifeHeartsTeams(scoreboard, target.getName());
                if (!shouldGlowForAnyViewer(target)) {
                    target.setGlowing(false);
                }
                continue;
            }

            addGlowingEntry(scoreboard, getTeamKey(target), color, target.getName());
            target.setGlowing(true);
        }
    }

    /**
     * The reverse of syncGlowingForViewer: this target is placed or removed on each online
     * viewer's board, and it glows if any viewer should see it glow.
     */
    private void syncGlowingForTarget(Player target) {
        if (!isGlowingEnabled()) {
            clearGlowing(target);
            return;
        }

        boolean glowing = false;
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            ChatColor color = getViewerGlowColor(viewer, target);
            if (color == null) {
                clearEntryFromLifeHeartsTeams(getGlowScoreboard(viewer), target.getName());
                continue;
            }

            addGlowingEntry(getGlowScoreboard(viewer), getTeamKey(target), color, target.getName());
            glowing = true;
        }

        // In main-scoreboard mode the main board also gets the target's own team colour, which
        // getGlowScoreboard already returned for each viewer.
        ChatColor mainColor = shouldUseMainScoreboardMode() ? getOwnTeamGlowColor(target) : null;
        if (mainColor != null) {
            addGlowingEntry(Bukkit.getScoreboardManager().getMainScoreboard(), getTeamKey(target), mainColor, target.getName());
            glowing = true;
        }

        target.setGlowing(glowing);
    }

    /**
     * In enemy mode, a viewer and target in different teams give the enemy colour, which defaults
     * to dark_red and falls back to DARK_RED when the setting is unreadable or off. For example,
     * viewer in "red" and target in "blue" gives DARK_RED. Every other case, including a teamless
     * viewer, uses the target's own team colour.
     */
    private ChatColor getViewerGlowColor(Player viewer, Player target) {
        if (!isGlowingEnabled()) {
            return null;
        }

        String viewerTeam = getTeamKey(viewer);
        String targetTeam = getTeamKey(target);
        if (isEnemyGlowingEnabled() && viewerTeam != null && targetTeam != null && !viewerTeam.equalsIgnoreCase(targetTeam)) {
            ChatColor enemyColor = parseGlowingColor(plugin.getConfig().getString("teams.enemy-glowing.color", "dark_red"));
            return enemyColor != null ? enemyColor : ChatColor.DARK_RED;
        }

        return getOwnTeamGlowColor(target);
    }

    /**
     * Null for a teamless target or a team without a colour.
     */
    private ChatColor getOwnTeamGlowColor(Player target) {
        String targetTeam = getTeamKey(target);
        return targetTeam == null ? null : glowingColors.get(normalize(targetTeam));
    }

    /**
     * Scans every online viewer and stops at the first one for which a colour exists.
     */
    private boolean shouldGlowForAnyViewer(Player target) {
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            if (getViewerGlowColor(viewer, target) != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Main-scoreboard mode puts the viewer on the main board. Enemy mode creates, once per viewer,
     * a private board and switches the viewer to it, because different viewers need different
     * colours for the same target. Otherwise the viewer's current board is used unchanged.
     */
    private Scoreboard getGlowScoreboard(Player viewer) {
        Scoreboard mainScoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        if (shouldUseMainScoreboardMode()) {
            if (viewer.getScoreboard() != mainScoreboard) {
                viewer.setScoreboard(mainScoreboard);
            }
            return mainScoreboard;
        }

        if (isEnemyGlowingEnabled()) {
            Scoreboard scoreboard = viewerGlowScoreboards.computeIfAbsent(viewer.getUniqueId(), uuid -> Bukkit.getScoreboardManager().getNewScoreboard());
            if (viewer.getScoreboard() != scoreboard) {
                viewer.setScoreboard(scoreboard);
            }
            return scoreboard;
        }

        return viewer.getScoreboard();
    }

    /**
     * Removes the name from every board that may hold it: the main one, each private one and each
     * online viewer's current one. The player then stops glowing for all viewers.
     */
    private void clearGlowing(Player player) {
        String entry = player.getName();
        clearGlowingFromScoreboard(Bukkit.getScoreboardManager().getMainScoreboard(), entry);
        for (Scoreboard scoreboard : viewerGlowScoreboards.values()) {
            clearGlowingFromScoreboard(scoreboard, entry);
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            clearGlowingFromScoreboard(viewer.getScoreboard(), entry);
        }
        player.setGlowing(false);
    }

    private void clearGlowingFromScoreboard(Scoreboard scoreboard, String entry) {
        clearEntryFromLifeHeartsTeams(scoreboard, entry);
    }

    /**
     * Unregisters the team's scoreboard team everywhere, then forgets its colour in memory; the
     * data config entry is left as it is.
     */
    private void clearTeamGlowing(String teamName) {
        clearTeamGlowingFromScoreboard(Bukkit.getScoreboardManager().getMainScoreboard(), teamName);
        for (Scoreboard scoreboard : viewerGlowScoreboards.values()) {
            clearTeamGlowingFromScoreboard(scoreboard, teamName);
        }
        for (Player viewer : Bukkit.getOnlinePlayers()) {
            clearTeamGlowingFromScoreboard(viewer.getScoreboard(), teamName);
        }
        glowingColors.remove(normalize(teamName));
    }

    private boolean isGlowingEnabled() {
        return plugin.getConfig().getBoolean("teams.glowing.enabled", true);
    }

    private boolean isEnemyGlowingEnabled() {
        return plugin.getConfig().getBoolean("teams.enemy-glowing.enabled", false);
    }

    /**
     * Enemy mode needs private boards, so it always overrides the force-main-scoreboard setting.
     */
    private boolean shouldUseMainScoreboardMode() {
        return plugin.getConfig().getBoolean("teams.glowing.force-main-scoreboard", false)
                && !isEnemyGlowingEnabled();
    }

    /**
     * Used when glowing should vanish entirely: every "lhpg" team is unregistered on every known
     * board and on each online player's current board, and private boards are released.
     */
    private void clearAllLifeHeartsGlowing() {
        clearLifeHeartsTeams(Bukkit.getScoreboardManager().getMainScoreboard());
        for (Scoreboard scoreboard : viewerGlowScoreboards.values()) {
            clearLifeHeartsTeams(scoreboard);
        }

        for (Player player : Bukkit.getOnlinePlayers()) {
            clearLifeHeartsTeams(player.getScoreboard());
            if (player.isGlowing()) {
                player.setGlowing(false);
            }
        }

        releaseViewerGlowScoreboards();
        glowStateActive = false;
    }

    private void clearLifeHeartsTeams(Scoreboard scoreboard) {
        // Iterates a copy because unregistering changes the scoreboard's team set.
        for (Team scoreboardTeam : new HashSet<>(scoreboard.getTeams())) {
            if (!scoreboardTeam.getName().startsWith("lhpg")) {
                continue;
            }
            scoreboardTeam.unregister();
        }
    }

    private void cleanupStaleGlowScoreboards() {
        Set<UUID> onlineIds = new HashSet<>();
        for (Player player : Bukkit.getOnlinePlayers()) {
            onlineIds.add(player.getUniqueId());
        }
        // Keeps private boards only for players who are online right now.
        viewerGlowScoreboards.entrySet().removeIf(entry -> !onlineIds.contains(entry.getKey()));
    }

    private void releaseViewerGlowScoreboards() {
        Scoreboard mainScoreboard = Bukkit.getScoreboardManager().getMainScoreboard();
        for (Player player : Bukkit.getOnlinePlayers()) {
            Scoreboard glowScoreboard = viewerGlowScoreboards.get(player.getUniqueId());
            // Only players still showing their private board are moved back, so a board set by
            // something else is left in place.
            if (glowScoreboard != null && player.getScoreboard() == glowScoreboard) {
                player.setScoreboard(mainScoreboard);
            }
        }
        viewerGlowScoreboards.clear();
    }

    /**
     * Every entry in the team is removed and, if online, stops glowing, even when another viewer
     * might still see that player glow; the scoreboard team is then unregistered.
     */
    private void clearTeamGlowingFromScoreboard(Scoreboard scoreboard, String teamName) {
        Team scoreboardTeam = scoreboard.getTeam(scoreboardTeamName(teamName));
        if (scoreboardTeam == null) {
            return;
        }

        for (String entry : new HashSet<>(scoreboardTeam.getEntries())) {
            scoreboardTeam.removeEntry(entry);
            OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(entry);
            if (offlinePlayer.isOnline() && offlinePlayer.getPlayer() != null) {
                offlinePlayer.getPlayer().setGlowing(false);
            }
        }
        scoreboardTeam.unregister();
    }

    private void removeTeamSpawn(String teamName) {
        plugin.getDataManager().getConfig().set("teams." + normalize(teamName) + ".spawn", null);
        plugin.getDataManager().save();
    }

    private void removeTeamData(String teamName) {
        plugin.getDataManager().getConfig().set("teams." + normalize(teamName), null);
        plugin.getDataManager().save();
    }

    /**
     * Writes name, owner, members and glowing colour as separate keys and saves; empty or unknown
     * teams are not written. An absent colour leaves any stored glowing key untouched, which is
     * why setTeamGlowing deletes it explicitly.
     */
    private void saveTeam(String teamName) {
        String normalized = normalize(teamName);
        Set<UUID> teamSet = members.get(normalized);
        if (teamSet == null || teamSet.isEmpty()) {
            return;
        }

        plugin.getDataManager().getConfig().set("teams." + normalized + ".name", getDisplayName(normalized));

        UUID owner = owners.get(normalized);
        if (owner != null) {
            plugin.getDataManager().getConfig().set("teams." + normalized + ".owner", owner.toString());
        }

        List<String> storedMembers = new ArrayList<>();
        for (UUID uuid : teamSet) {
            storedMembers.add(uuid.toString());
        }
        plugin.getDataManager().getConfig().set("teams." + normalized + ".members", storedMembers);

        ChatColor glowingColor = glowingColors.get(normalized);
        if (glowingColor != null) {
            plugin.getDataManager().getConfig().set("teams." + normalized + ".glowing", glowingColor.name());
        }

        plugin.getDataManager().save();
    }

    /**
     * Falls back to the given value itself when no display name is stored.
     */
    private String getDisplayName(String teamName) {
        return displayNames.getOrDefault(normalize(teamName), teamName);
    }

    /**
     * Walks only the plugin's "lhpg" teams so entries in scoreboard teams owned by others are left
     * alone.
     */
    private void clearEntryFromLifeHeartsTeams(Scoreboard scoreboard, String entry) {
        for (Team scoreboardTeam : scoreboard.getTeams()) {
            if (!scoreboardTeam.getName().startsWith("lhpg")) {
                continue;
            }
            if (scoreboardTeam.hasEntry(entry)) {
                scoreboardTeam.removeEntry(entry);
            }
        }
    }

    private void removeEntryFromGlowTeams(Scoreboard scoreboard, String entry) {
        for (Team scoreboardTeam : scoreboard.getTeams()) {
            if (!scoreboardTeam.getName().startsWith("lhpg")) {
                continue;
            }
            if (scoreboardTeam.hasEntry(entry)) {
                scoreboardTeam.removeEntry(entry);
            }
        }
    }

    /**
     * Builds a scoreboard team name from the hex hash code of the normalized name, so the same
     * team always maps to the same name regardless of case. For example "red" hashes to 112785,
     * which gives "lhpg1b891".
     */
    private String scoreboardTeamName(String teamName) {
        return "lhpg" + Integer.toHexString(normalize(teamName).hashCode());
    }
}
