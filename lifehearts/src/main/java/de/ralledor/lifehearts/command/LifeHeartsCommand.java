/*
 * Admin command handler for reloading, editing lives, reviving, managing teams and switching the
 * language. The admin permission is checked once, before anything else. /revive is recognised by
 * its command name and handled before subcommand parsing; for the main command, the first argument
 * picks a private helper, and an unknown one falls back to the usage message. The static helpers
 * findKnownPlayer, onlineNames and filter are also used by the other command classes for player
 * lookup and tab completion.
 */
package de.ralledor.lifehearts.command;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.LocaleManager;
import de.ralledor.lifehearts.manager.TeamManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles the admin command /lifeheartspro and /revive <player>, which shares this handler. Every
 * path needs lifeheartspro.admin and returns true.
 */
public class LifeHeartsCommand implements CommandExecutor, TabCompleter {

    private final LifeHeartsPlugin plugin;

    public LifeHeartsCommand(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Looked up on each call rather than held in a field.
        LocaleManager locale = plugin.getLocaleManager();

        if (!sender.hasPermission("lifeheartspro.admin")) {
            locale.send(sender, "no-permission");
            return true;
        }

        // Uses the registered command name, not the label, so an alias of /revive also takes this
        // branch.
        if (command.getName().equalsIgnoreCase("revive")) {
            if (args.length < 1) {
                locale.send(sender, "admin-usage");
            } else {
                revive(sender, args[0]);
            }
            return true;
        }

        if (args.length == 0) {
            locale.send(sender, "admin-usage");
            return true;
        }

        // Locale.ROOT keeps lowercasing the same whatever the server's default locale is; for
        // example, Turkish rules would lowercase "I" differently.
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "reload" -> {
                // The confirmation is sent after the reload, so it comes from the freshly loaded
                // messages.
                plugin.reloadPlugin();
                locale.send(sender, "reloaded");
            }
            case "lives" -> handleLives(sender, args);
            case "revive" -> {
                if (args.length < 2) {
                    locale.send(sender, "admin-usage");
                } else {
                    revive(sender, args[1]);
                }
            }
            case "team" -> handleTeam(sender, args);
            case "locale" -> handleLocale(sender, args);
            default -> locale.send(sender, "admin-usage");
        }
        return true;
    }

    private void handleLives(CommandSender sender, String[] args) {
        LocaleManager locale = plugin.getLocaleManager();
        LifeManager lifeManager = plugin.getLifeManager();

        // Needs all four tokens, for example "lives set Bob 2".
        if (args.length < 4) {
            locale.send(sender, "admin-usage");
            return;
        }

        int amount;
        try {
            // The amount is parsed before the action is checked, so "lives foo Bob x" reports
            // invalid-amount rather than usage.
            amount = Integer.parseInt(args[3]);
        } catch (NumberFormatException e) {
            locale.send(sender, "invalid-amount");
            return;
        }

        // set works for offline players too; add and remove need the player online.
        String action = args[1].toLowerCase(Locale.ROOT);
        OfflinePlayer target;
        if (action.equals("set")) {
            target = findKnownPlayer(args[2]);
        } else if (action.equals("add") || action.equals("remove")) {
            // getPlayerExact returns a Player, which is why the casts below for add and remove
            // cannot fail.
            target = Bukkit.getPlayerExact(args[2]);
        } else {
            locale.send(sender, "admin-usage");
            return;
        }

        if (target == null) {
            locale.send(sender, "player-not-found");
            return;
        }

        // Default means remove here, because the action was already limited to set, add or remove
        // above.
        switch (action) {
            case "set" -> lifeManager.setLives(target, amount);
            case "add" -> lifeManager.addLives((Player) target, amount);
            default -> lifeManager.removeLives((Player) target, amount);
        }
        // The lives are read back after the change, so the message shows the clamped value; for
        // example, "set Bob 99" reports 3 in the tests.
        locale.send(sender, "lives-updated", "%player%", target.getName(), "%lives%", String.valueOf(lifeManager.getLives(target)));
    }

    private void revive(CommandSender sender, String name) {
        LocaleManager locale = plugin.getLocaleManager();
        // Offline players who have joined before can be revived, because the lookup does not need
        // them online.
        OfflinePlayer target = findKnownPlayer(name);

        if (target == null) {
            locale.send(sender, "player-not-found");
            return;
        }
        // Refuses players who are not eliminated, so revivePlayer runs only for dead ones.
        if (!plugin.getLifeManager().isDead(target)) {
            locale.send(sender, "revive-not-dead", "%player%", target.getName());
            return;
        }

        plugin.getLifeManager().revivePlayer(target);
        locale.send(sender, "revived", "%player%", target.getName());
    }

    private void handleTeam(CommandSender sender, String[] args) {
        LocaleManager locale = plugin.getLocaleManager();
        TeamManager teamManager = plugin.getTeamManager();

        // Three tokens are the minimum (team, action, name); add, kick and glow each check for a
        // fourth below.
        if (args.length < 3) {
            locale.send(sender, "admin-usage");
            return;
        }

        String action = args[1].toLowerCase(Locale.ROOT);
        switch (action) {
            // The argument order for add and kick is player first, then team, e.g. "team add Bob
            // Red".
            case "add", "kick" -> {
                if (args.length < 4) {
                    locale.send(sender, "admin-usage");
                    return;
                }
                Player target = Bukkit.getPlayerExact(args[2]);
                if (target == null) {
                    locale.send(sender, "player-not-found");
                    return;
                }
                // The same action test chooses both the TeamManager method and the success message
                // key.
                boolean done = action.equals("add")
                        ? teamManager.adminAddPlayerToTeam(target, args[3])
                        : teamManager.adminKickPlayerFromTeam(target, args[3]);
                if (done) {
                    locale.send(sender, action.equals("add") ? "admin-team-added" : "admin-team-kicked",
                            "%player%", target.getName(), "%team%", args[3]);
                } else {
                    locale.send(sender, "admin-team-failed");
                }
            }
            case "disband" -> {
                // Fails for a team that does not exist, such as a second disband of the same team.
                if (teamManager.adminDisbandTeam(args[2])) {
                    locale.send(sender, "admin-team-disbanded", "%team%", args[2]);
                } else {
                    locale.send(sender, "admin-team-failed");
                }
            }
            case "glow" -> {
                if (args.length < 4) {
                    locale.send(sender, "admin-usage");
                    return;
                }
                // A null colour is reported as glowing switched off, but only once setTeamGlowing
                // has succeeded.
                ChatColor color = teamManager.parseGlowingColor(args[3]);
                if (!teamManager.setTeamGlowing(args[2], color)) {
                    locale.send(sender, "admin-team-failed");
                } else if (color == null) {
                    locale.send(sender, "admin-team-glow-off", "%team%", args[2]);
                } else {
                    locale.send(sender, "admin-team-glow", "%team%", args[2], "%color%", color.name().toLowerCase(Locale.ROOT));
                }
            }
            case "setspawn" -> {
                // The spawn is taken from the sender's own location, so the console cannot use
                // this branch.
                if (!(sender instanceof Player player)) {
                    locale.send(sender, "players-only");
                    return;
                }
                if (!teamManager.teamExists(args[2])) {
                    locale.send(sender, "admin-team-failed");
                    return;
                }
                // The full location is stored, including yaw; the respawn test expects a yaw of
                // 90.
                teamManager.setTeamSpawn(args[2], player.getLocation());
                locale.send(sender, "admin-team-spawn-set", "%team%", args[2]);
            }
            default -> locale.send(sender, "admin-usage");
        }
    }

    private void handleLocale(CommandSender sender, String[] args) {
        if (args.length < 2) {
            plugin.getLocaleManager().send(sender, "admin-usage");
            return;
        }

        // Codes are compared lowercased against file names as found on disk, so a file named with
        // capitals can never be selected.
        String code = args[1].toLowerCase(Locale.ROOT);
        if (!getLocaleCodes().contains(code)) {
            plugin.getLocaleManager().send(sender, "locale-unknown", "%locale%", code);
            return;
        }

        // Must come before the locale reload, because reload reads the "locale" key from this
        // config.
        plugin.getConfig().set("locale", code);
        // Written off the main thread, so config.yml changes a little later; the test waits for
        // it.
        plugin.saveConfigAsync();
        plugin.getLocaleManager().reload();
        // The action bar reads its locale texts when it is created, so it is started again.
        plugin.restartRuntimeTasks();
        // Sent after the reload, so the confirmation appears in the new language.
        plugin.getLocaleManager().send(sender, "locale-changed", "%locale%", code);
    }

    private List<String> getLocaleCodes() {
        List<String> codes = new ArrayList<>();
        // Only .yml files in the lang folder count; listFiles gives null when the folder is
        // missing, leaving the list empty and every code unknown.
        File[] files = new File(plugin.getDataFolder(), "lang").listFiles((dir, name) -> name.endsWith(".yml"));
        if (files != null) {
            for (File file : files) {
                // Drops the four characters of ".yml", so "de_eu.yml" becomes "de_eu".
                codes.add(file.getName().substring(0, file.getName().length() - 4));
            }
        }
        return codes;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (!sender.hasPermission("lifeheartspro.admin")) {
            return List.of();
        }

        List<String> suggestions = List.of();
        String first = args[0].toLowerCase(Locale.ROOT);
        if (args.length == 1) {
            suggestions = Arrays.asList("reload", "lives", "revive", "team", "locale");
        } else if (args.length == 2) {
            // The second token's suggestions depend on the subcommand; revive suggests online
            // names only, although offline players can be revived too.
            suggestions = switch (first) {
                case "lives" -> Arrays.asList("set", "add", "remove");
                case "revive" -> onlineNames();
                case "team" -> Arrays.asList("add", "kick", "disband", "glow", "setspawn");
                case "locale" -> getLocaleCodes();
                default -> List.of();
            };
        } else if (first.equals("lives") && args.length == 3) {
            suggestions = onlineNames();
        } else if (first.equals("team")) {
            String action = args[1].toLowerCase(Locale.ROOT);
            boolean withPlayer = action.equals("add") || action.equals("kick");
            if (args.length == 3) {
                suggestions = withPlayer ? onlineNames() : plugin.getTeamManager().getSortedTeams();
            } else if (args.length == 4 && withPlayer) {
                suggestions = plugin.getTeamManager().getSortedTeams();
            } else if (args.length == 4 && action.equals("glow")) {
                suggestions = plugin.getTeamManager().getGlowingColorNames();
            }
        }

        // Only the token being typed is matched, whatever position it is in.
        return filter(suggestions, args[args.length - 1]);
    }

    /**
     * The player by name, online or seen on this server before; null for a name that never joined.
     */
    @SuppressWarnings("deprecation")
    static OfflinePlayer findKnownPlayer(String name) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(name);
        // Bukkit.getOfflinePlayer returns an object even for a name that never joined, so that
        // case is turned into null here.
        return player.isOnline() || player.hasPlayedBefore() ? player : null;
    }

    static List<String> onlineNames() {
        // Returns an unmodifiable snapshot of the names online at the time of the call.
        return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
    }

    /**
     * Keeps the values that start with the typed token, ignoring case, sorted as TeamCommand does.
     */
    static List<String> filter(Collection<String> values, String typed) {
        String current = typed.toLowerCase(Locale.ROOT);
        // An empty typed token matches every value, so the whole list comes back sorted.
        return values.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
