// Stand-in for the Paper server API, written for this project: EntityDamageEvent.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.*;

public class EntityDamageEvent extends Event implements Cancellable {
    private final Entity entity;
    private boolean cancelled;

    public EntityDamageEvent(Entity victim) { this.entity = victim; }

    public Entity getEntity() { return entity; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
