/*
 * On each player death, decides whether the death costs a life and tells the dying player their
 * life count. When the config switch is on (the default), only deaths whose last damage came from
 * another player count. That player may have hit directly, shot a projectile or be the source of
 * an area effect cloud; any other death just reports the current count. After a counted death,
 * handleElimination runs if isDead then reports the player as out.
 */
package de.ralledor.lifehearts.listener;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.LocaleManager;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;

public class PlayerDeathListener implements Listener {

    private final LifeHeartsPlugin plugin;
    private final LifeManager lifeManager;
    private final LocaleManager locale;

    public PlayerDeathListener(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.lifeManager = plugin.getLifeManager();
        this.locale = plugin.getLocaleManager();
    }

    @EventHandler
    public void onDeath(PlayerDeathEvent event) {
        Player player = event.getEntity();

        // Example: an arrow from a skeleton has a non-player shooter, so the attacker is null and
        // no life is lost; a player's own arrow fails the UUID check below.
        if (plugin.getConfig().getBoolean("lives.only-lose-life-when-killed-by-player", true) && !wasKilledDirectlyByPlayer(player)) {
            locale.send(player, "lives-message", "%lives%", String.valueOf(lifeManager.getLives(player)));
            return;
        }

        // handleDeath runs before the message so the count shown is the reduced one.
        lifeManager.handleDeath(player);
        locale.send(player, "lives-message", "%lives%", String.valueOf(lifeManager.getLives(player)));

        if (lifeManager.isDead(player)) {
            lifeManager.handleElimination(player);
        }
    }

    private boolean wasKilledDirectlyByPlayer(Player player) {
        EntityDamageEvent entityDamageEvent = player.getLastDamageCause();
        // A null last damage cause also fails this instanceof test and counts as not killed by a
        // player.
        if (!(entityDamageEvent instanceof EntityDamageByEntityEvent event)) return false;

        Player attacker = resolvePlayerAttacker(event.getDamager());
        return attacker != null && !attacker.getUniqueId().equals(player.getUniqueId());
    }

    private Player resolvePlayerAttacker(Entity damager) {
        if (damager instanceof Player player) return player;

        if (damager instanceof Projectile projectile) {
            return projectile.getShooter() instanceof Player shooter ? shooter : null;
        }

        if (damager instanceof AreaEffectCloud cloud) {
            return cloud.getSource() instanceof Player source ? source : null;
        }

        return null;
    }
}
