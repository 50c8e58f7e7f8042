// Stand-in for the Paper server API, written for this project: Entity.
package org.bukkit.entity;

public interface Entity {
}
