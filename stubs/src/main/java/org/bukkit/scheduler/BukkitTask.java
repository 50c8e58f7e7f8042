// Stand-in for the Paper server API, written for this project: BukkitTask.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
