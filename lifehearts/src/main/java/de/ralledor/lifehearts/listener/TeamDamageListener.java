/*
 * Blocks player-versus-player damage that TeamManager forbids. The attacker is resolved from a
 * direct hit, a projectile's shooter or an area effect cloud's source; damage from non-players and
 * self-inflicted damage pass untouched. When canDamage returns false, the event is cancelled and
 * the attacker is told friendly fire is off, once per blocked hit.
 */
package de.ralledor.lifehearts.listener;

import de.ralledor.lifehearts.LifeHeartsPlugin;
import de.ralledor.lifehearts.manager.TeamManager;

import org.bukkit.entity.AreaEffectCloud;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.projectiles.ProjectileSource;

public final class TeamDamageListener implements Listener {

    private final TeamManager teamManager;
    private final LifeHeartsPlugin plugin;

    public TeamDamageListener(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.teamManager = plugin.getTeamManager();
    }

    /**
     * HIGH priority runs after lower-priority handlers, and ignoreCancelled skips hits they
     * already cancelled, so no friendly-fire message is sent for damage another handler already
     * blocked.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onDamage(EntityDamageByEntityEvent event) {
        if (!(event.getEntity() instanceof Player victim)) return;

        Player attacker = resolveAttacker(event.getDamager());
        if (attacker == null) return;

        // Hurting yourself, for example with your own arrow, is never blocked by team rules.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) return;

        if (teamManager.canDamage(attacker, victim)) {
            return;
        }

        event.setCancelled(true);
        plugin.getLocaleManager().send(attacker, "team-friendly-fire-disabled");
    }

    private Player resolveAttacker(Entity damager) {
        if (damager instanceof Player player) {
            return player;
        }
        ProjectileSource source = null;
        if (damager instanceof Projectile projectile) {
            source = projectile.getShooter();
        } else if (damager instanceof AreaEffectCloud cloud) {
            source = cloud.getSource();
        }
        // A null source or a non-player source, such as a dispenser's, fails the pattern and
        // yields null.
        return source instanceof Player p ? p : null;
    }
}
