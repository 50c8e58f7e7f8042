// Stand-in for the Paper server API, written for this project: ProjectileSource.
package org.bukkit.projectiles;

public interface ProjectileSource {
}
