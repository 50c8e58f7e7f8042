// Stand-in for the Paper server API, written for this project: BukkitScheduler.
package org.bukkit.scheduler;

import java.util.*;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private static final class Task implements BukkitTask {
        final Plugin plugin;
        final Runnable runnable;
        final long period;
        long due;
        volatile boolean cancelled;
        boolean done;

        Task(Plugin plugin, Runnable runnable, long due, long period) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.due = due;
            this.period = period;
        }

        public void cancel() { cancelled = true; }
    }

    private final List<Task> tasks = new ArrayList<>();
    private long currentTick;

    private synchronized BukkitTask add(Plugin plugin, Runnable runnable, long delay, long period) {
        Task task = new Task(plugin, runnable, currentTick + Math.max(1, delay), period);
        tasks.add(task);
        return task;
    }

    public BukkitTask runTaskTimer(Plugin plugin, Runnable runnable, long delay, long period) {
        return add(plugin, runnable, delay, Math.max(1, period));
    }

    public BukkitTask runTaskLater(Plugin plugin, Runnable runnable, long delay) {
        return add(plugin, runnable, delay, 0);
    }

    /**
     * Starts a plain daemon thread at once and returns a task that is never tracked, so neither
     * cancel nor cancelTasks affects it, unlike Bukkit, whose scheduler runs async tasks from its
     * own pool.
     */
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable runnable) {
        Thread thread = new Thread(runnable, plugin.getName() + "-async");
        thread.setDaemon(true);
        thread.start();
        return new Task(plugin, runnable, 0, 0);
    }

    public void tick() {
        List<Task> due = new ArrayList<>();
        long now;
        synchronized (this) {
            now = ++currentTick;
            tasks.removeIf(t -> t.cancelled || t.done);
            for (Task t : tasks) {
                if (t.due <= now) due.add(t);
            }
        }
        for (Task t : due) {
            if (t.cancelled) continue;
            synchronized (this) {
                if (t.period > 0) t.due = now + t.period;
                else t.done = true;
            }
            t.runnable.run();
        }
    }

    public synchronized void cancelTasks(Plugin plugin) {
        for (Task t : tasks) {
            if (t.plugin == plugin) t.cancelled = true;
        }
    }
}
