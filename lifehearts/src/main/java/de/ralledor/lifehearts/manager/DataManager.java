/*
 * Keeps data.yml in memory and batches writes to it. save only marks the data dirty and schedules
 * a single flush on the server scheduler. flush writes the file once and clears the mark.
 * saveConfiguration writes other text files through a single-thread executor. close must run at
 * shutdown: it flushes data.yml at once, then waits a bounded time for queued text writes.
 */
package de.ralledor.lifehearts.manager;

import de.ralledor.lifehearts.LifeHeartsPlugin;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds data.yml. Changes are marked by save and written together by one delayed flush, so many
 * changes inside storage.flush-delay-ticks make one write.
 */
public final class DataManager {

    private final LifeHeartsPlugin plugin;
    private final File dataFile;
    // One thread keeps the config writes in the order they were handed in.
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private YamlConfiguration config;
    /**
     * dirty and pendingFlush are used only by save and flush, which run on the scheduler's main
     * thread.
     */
    private boolean dirty;
    private BukkitTask pendingFlush;

    public DataManager(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
        this.dataFile = new File(plugin.getDataFolder(), "data.yml");
        // Loaded in the constructor, so getConfig returns a configuration from the start.
        load();
    }

    public YamlConfiguration getConfig() {
        return config;
    }

    public void load() {
        // A missing file loads as an empty configuration.
        config = YamlConfiguration.loadConfiguration(dataFile);
    }

    public void save() {
        dirty = true;
        // Only the first save in a window schedules a flush; later ones just set dirty. With a
        // 20-tick delay, saves at ticks 0, 5 and 15 give one write at tick 20.
        if (pendingFlush == null) {
            long delay = plugin.getConfig().getLong("storage.flush-delay-ticks", 20L);
            pendingFlush = Bukkit.getScheduler().runTaskLater(plugin, this::flush, delay);
        }
    }

    public void flush() {
        // Cancelling keeps a direct call, for example from close, from being followed by a second
        // scheduled write.
        if (pendingFlush != null) {
            pendingFlush.cancel();
            pendingFlush = null;
        }
        if (!dirty) {
            return;
        }
        // Cleared before the write, so a failed save is not retried until a later save marks the
        // data dirty again.
        dirty = false;
        try {
            config.save(dataFile);
        } catch (IOException e) {
            plugin.getLogger().warning("Could not save data.yml: " + e.getMessage());
        }
    }

    public void saveConfiguration(Path path, String content) {
        // Runs on the single writer thread, so two writes to the same path land in the order they
        // were submitted.
        writer.execute(() -> {
            try {
                Files.writeString(path, content, StandardCharsets.UTF_8);
            } catch (IOException e) {
                plugin.getLogger().warning("Could not save " + path.getFileName() + ": " + e.getMessage());
            }
        });
    }

    public void close() {
        // data.yml is written at once on this thread before the writer is stopped.
        flush();
        writer.shutdown();
        try {
            // After 10 seconds the method returns even if queued writes are still running.
            writer.awaitTermination(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers can still see that the wait was interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
