/*
 * Reports life counts: with no arguments, the sender's own, and with a name, any player's. Asking
 * for yourself needs a player sender and lifeheartspro.lives; asking about someone else needs
 * lifeheartspro.lives.others. The has helper accepts lifeheartspro.admin in place of either. Other
 * players are resolved through findKnownPlayer, so anyone who has joined before can be looked up
 * while offline.
 */
package de.ralledor.lifehearts.command;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.LocaleManager;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/**
 * Handles /lives for one's own lives and /lives <player> for another player's, online or not.
 */
public class LivesCommand implements CommandExecutor, TabCompleter {

    private final LifeManager lifeManager;
    private final LocaleManager locale;

    public LivesCommand(LifeHeartsPlugin plugin) {
        this.lifeManager = plugin.getLifeManager();
        this.locale = plugin.getLocaleManager();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            if (!(sender instanceof Player player)) {
                locale.send(sender, "players-only");
                return true;
            }
            if (!has(player, "lifeheartspro.lives")) {
                locale.send(player, "no-permission");
                return true;
            }
            locale.send(player, "lives-message", "%lives%", String.valueOf(lifeManager.getLives(player)));
            return true;
        }

        // Checked before the name lookup, so a sender without permission learns nothing about
        // which names exist; the console passes if it holds the permission.
        if (!has(sender, "lifeheartspro.lives.others")) {
            locale.send(sender, "no-permission");
            return true;
        }

        // Only the first argument is used; any extra tokens are ignored.
        OfflinePlayer target = LifeHeartsCommand.findKnownPlayer(args[0]);
        if (target == null) {
            locale.send(sender, "player-not-found");
            return true;
        }

        locale.send(sender, "lives-other",
                "%player%", target.getName(),
                "%lives%", String.valueOf(lifeManager.getLives(target)));
        return true;
    }

    private boolean has(CommandSender sender, String permission) {
        // The admin permission counts as every lives permission.
        return sender.hasPermission(permission) || sender.hasPermission("lifeheartspro.admin");
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Completes only the single player-name argument.
        if (args.length != 1) {
            return List.of();
        }
        return LifeHeartsCommand.filter(LifeHeartsCommand.onlineNames(), args[0]);
    }
}
