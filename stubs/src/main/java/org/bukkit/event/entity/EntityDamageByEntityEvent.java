// Stand-in for the Paper server API, written for this project: EntityDamageByEntityEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;

public class EntityDamageByEntityEvent extends EntityDamageEvent {
    private final Entity damager;

    public EntityDamageByEntityEvent(Entity damager, Entity victim) {
        super(victim);
        this.damager = damager;
    }

    public Entity getDamager() { return damager; }
}
