/*
 * Lets a player give some of their own lives to another online player. Checks run in a fixed
 * order: sender type, permission, config switch, argument count, recipient, then amount. The first
 * failing check sends its locale message and ends the command. LifeManager.transferLives, given
 * the configured minimum, makes the move and decides whether it succeeds; both players are
 * messaged only when it does.
 */
package de.ralledor.lifehearts.command;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.LocaleManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /heart <player> <amount>, which moves lives from the sender to another online player.
 */
public class HeartCommand implements CommandExecutor, TabCompleter {

    private final LifeHeartsPlugin plugin;
    private final LifeManager lifeManager;
    private final LocaleManager locale;

    public HeartCommand(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.lifeManager = plugin.getLifeManager();
        this.locale = plugin.getLocaleManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            locale.send(sender, "players-only");
            return true;
        }
        // The admin permission also allows transfers, so admins need no separate grant.
        if (!player.hasPermission("lifeheartspro.heart") && !player.hasPermission("lifeheartspro.admin")) {
            locale.send(player, "no-permission");
            return true;
        }
        // Defaults to true, so transfers work when the key is missing from config.yml.
        if (!plugin.getConfig().getBoolean("heart-transfer.enabled", true)) {
            locale.send(player, "heart-disabled");
            return true;
        }
        if (args.length < 2) {
            locale.send(player, "heart-usage");
            return true;
        }

        // Matches the exact name of an online player only; offline players and partial names both
        // give player-not-found.
        Player recipient = Bukkit.getPlayerExact(args[0]);
        if (recipient == null) {
            locale.send(player, "player-not-found");
            return true;
        }

        int amount;
        try {
            // Any int is accepted here, including zero and negatives; whether the amount is
            // allowed is left to the boolean result of transferLives.
            amount = Integer.parseInt(args[1]);
        } catch (NumberFormatException e) {
            locale.send(player, "invalid-amount");
            return true;
        }

        // The sender must keep at least this many lives after the transfer; the default is 1.
        int minimumAfter = plugin.getConfig().getInt("heart-transfer.minimum-hearts-after-transfer", 1);
        if (lifeManager.transferLives(player, recipient, amount, minimumAfter)) {
            // Both messages repeat the amount as typed, so they are sent only on the success
            // branch.
            locale.send(player, "heart-sent", "%player%", recipient.getName(), "%amount%", String.valueOf(amount));
            locale.send(recipient, "heart-received", "%player%", player.getName(), "%amount%", String.valueOf(amount));
        } else {
            locale.send(player, "heart-transfer-failed");
        }
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Only the recipient name is completed; the amount gets no suggestions.
        if (args.length != 1) {
            return List.of();
        }
        return LifeHeartsCommand.filter(LifeHeartsCommand.onlineNames(), args[0]);
    }
}
