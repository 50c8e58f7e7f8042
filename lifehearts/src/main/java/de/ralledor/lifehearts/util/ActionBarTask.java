/*
 * Shows every online player an action bar with their lives and team, built from the locale's
 * actionbar template. The template is fetched once per run and filled in separately for each
 * player. How often this happens depends on how the runnable is scheduled.
 */
package de.ralledor.lifehearts.util;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

public class ActionBarTask extends BukkitRunnable {
    private final LifeHeartsPlugin plugin;

    public ActionBarTask(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void run() {
        // Reading the template on every run means a locale change appears on the next run.
        String format = plugin.getLocaleManager().getRaw("actionbar");

        for (Player player : Bukkit.getOnlinePlayers()) {
            String message = format
                    .replace("%lives%", String.valueOf(plugin.getLifeManager().getLives(player)))
                    .replace("%team%", plugin.getTeamManager().getDisplayName(player));

            // Placeholders are filled before colorizing, so color codes inside the team display
            // name are also processed before legacy section-sign parsing.
            player.sendActionBar(LegacyComponentSerializer.legacySection().deserialize(ColorUtil.colorize(message)));

        }
    }
}
