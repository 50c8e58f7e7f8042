/*
 * Handles a player-only team command and its tab completion. onCommand turns away non-player
 * senders and picks a subcommand from the first argument, ignoring case. Each subcommand checks
 * its own permission (or the admin one, through has), and some also check a config switch, before
 * checking the argument count. It then hands the action to TeamManager and reports the outcome
 * through LocaleManager message keys. Every path returns true, so Bukkit never prints the
 * command's usage text itself, and onTabComplete offers the subcommand words or online player
 * names that match what has been typed.
 */
package de.ralledor.lifehearts.command;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LocaleManager;
import de.ralledor.lifehearts.manager.TeamManager;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TeamCommand implements CommandExecutor, TabCompleter {

    private final LifeHeartsPlugin plugin;
    private final TeamManager teamManager;
    private final LocaleManager locale;

    /**
     * Both managers are fetched once here, so the plugin must have created them before this
     * command is built, and a manager swapped in later is not seen by this instance.
     */
    public TeamCommand(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.teamManager = plugin.getTeamManager();
        this.locale = plugin.getLocaleManager();
    }

    private void sendHelp(Player player) {
        locale.send(player, "team-usage");
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            locale.send(sender, "players-only");
            return true;
        }

        if (args.length == 0) {
            sendHelp(player);
            return true;
        }

        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "create" -> {
                // A missing permission and a disabled config switch both give the same
                // "no-permission" reply; the switch defaults to true when the key is absent.
                if (!has(player, "lifeheartspro.team.create") || !plugin.getConfig().getBoolean("teams.allow-player-teams", true)) {
                    locale.send(player, "no-permission");
                    return true;
                }
                if (args.length < 2) {
                    locale.send(player, "team-usage");
                    return true;
                }
                // Only args[1] is used, so a team name is a single word and any later arguments
                // are ignored; createTeam's boolean alone picks success or failure.
                if (teamManager.createTeam(player, args[1])) {
                    locale.send(player, "team-created", "%team%", args[1]);
                } else {
                    locale.send(player, "team-create-failed");
                }
            }

            case "invite" -> {
                if (!has(player, "lifeheartspro.team.invite")) {
                    locale.send(player, "no-permission");
                    return true;
                }
                if (args.length < 2) {
                    locale.send(player, "team-usage");
                    return true;
                }

                // getPlayerExact only finds an online player whose full name matches, so offline
                // players or partly typed names end in "player-not-found".
                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    locale.send(player, "player-not-found");
                    return true;
                }

                // The target is told about the invite only when invite succeeds; on failure only
                // the sender hears back.
                if (teamManager.invite(player, target)) {
                    locale.send(player, "team-invite-sent", "%player%", target.getName());
                    locale.send(target, "team-invite-received", "%player%", player.getName());
                } else {
                    locale.send(player, "team-invite-failed");
                }
            }

            case "accept" -> {
                if (!has(player, "lifeheartspro.team.accept")) {
                    locale.send(player, "no-permission");
                    return true;
                }
                // accept takes no argument, so TeamManager alone decides which pending invite, if
                // any, applies.
                if (teamManager.acceptInvite(player)) {
                    locale.send(player, "team-joined");
                } else {
                    locale.send(player, "team-accept-failed");
                }
            }

            case "kick" -> {
                if (!has(player, "lifeheartspro.team.kick") || !plugin.getConfig().getBoolean("teams.allow-kick", true)) {
                    locale.send(player, "no-permission");
                    return true;
                }
                if (args.length < 2) {
                    locale.send(player, "team-usage");
                    return true;
                }

                Player target = Bukkit.getPlayerExact(args[1]);
                if (target == null) {
                    locale.send(player, "player-not-found");
                    return true;
                }

                if (teamManager.kick(player, target)) {
                    locale.send(player, "team-kicked", "%player%", target.getName());
                    locale.send(target, "team-you-were-kicked");
                } else {
                    locale.send(player, "team-kick-failed");
                }
            }

            case "leave" -> {
                if (!has(player, "lifeheartspro.team.leave") || !plugin.getConfig().getBoolean("teams.allow-leave", true)) {
                    locale.send(player, "no-permission");
                    return true;
                }
                // Membership is checked here through getTeam, and "team-left" is sent right after
                // leaveTeam with no check of its outcome.
                if (teamManager.getTeam(player) == null) {
                    locale.send(player, "team-not-in-team");
                    return true;
                }
                teamManager.leaveTeam(player);
                locale.send(player, "team-left");
            }

            case "disband" -> {
                if (!has(player, "lifeheartspro.team.disband") || !plugin.getConfig().getBoolean("teams.allow-disband", true)) {
                    locale.send(player, "no-permission");
                    return true;
                }
                if (teamManager.disband(player)) {
                    locale.send(player, "team-disbanded");
                } else {
                    locale.send(player, "team-disband-failed");
                }
            }

            case "info" -> {
                if (!has(player, "lifeheartspro.team.info")) {
                    locale.send(player, "no-permission");
                    return true;
                }

                String team = teamManager.getTeam(player);
                if (team == null) {
                    locale.send(player, "team-not-in-team");
                    return true;
                }

                // The name and count lines are built with get and replace and sent as raw
                // messages, so the title key's sound is played once, explicitly, after them.
                Set<String> members = teamManager.getTeamMembers(team);
                locale.send(player, "team-info-title");
                player.sendMessage(locale.replace(locale.get("team-info-name"), "%team%", team));
                player.sendMessage(locale.replace(locale.get("team-info-members"), "%amount%", String.valueOf(members.size())));
                locale.playSound(player, "team-info-title");

                // Members are printed in the set's iteration order with legacy colour codes: a
                // dark gray dash, then the name in white.
                for (String member : members) {
                    player.sendMessage(" §8- §f" + member);
                }
            }

            case "list" -> {
                if (!has(player, "lifeheartspro.team.list")) {
                    locale.send(player, "no-permission");
                    return true;
                }
                locale.send(player, "team-list-title");
                // Each team's size is looked up on its own; with no teams only the title and its
                // sound go out.
                for (String teamName : teamManager.getTeams()) {
                    int size = teamManager.getTeamMembers(teamName).size();
                    player.sendMessage(locale.replace(locale.get("team-list-entry"),
                            "%team%", teamName,
                            "%amount%", String.valueOf(size)));
                }
                locale.playSound(player, "team-list-title");
            }

            // An unknown first argument shows the same help as no argument at all.
            default -> sendHelp(player);
        }

        return true;
    }

    /**
     * The admin permission grants every subcommand but does not bypass the config switches, which
     * are checked separately.
     */
    private boolean has(CommandSender sender, String permission) {
        return sender.hasPermission(permission) || sender.hasPermission("lifeheartspro.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // With three or more arguments the list stays empty, so nothing is suggested.
        List<String> suggestions = List.of();
        if (args.length == 1) {
            suggestions = Arrays.asList("create", "invite", "accept", "kick", "leave", "disband", "info", "list");
        }
        if (args.length == 2 && (args[0].equalsIgnoreCase("invite") || args[0].equalsIgnoreCase("kick"))) {
            suggestions = Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        }

        // Filters by the last, partly typed argument, ignoring case: "In" as the first argument
        // keeps "info" and "invite", sorted as info, then invite.
        String current = args[args.length - 1].toLowerCase(Locale.ROOT);
        return suggestions.stream()
                .filter(value -> value.toLowerCase(Locale.ROOT).startsWith(current))
                .sorted(String.CASE_INSENSITIVE_ORDER)
                .toList();
    }
}
