/*
 * Checks on a background task whether a newer plugin version is published, and logs the result.
 * checkAsync returns at once when the check is switched off or no address is set. Otherwise it
 * captures the running version and hands the network read and the comparison to a Bukkit async
 * task. compareVersions walks both dotted strings segment by segment and uses part to turn each
 * segment into a number.
 */
package de.ralledor.lifehearts;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;

/**
 * Reads the newest version as plain text from update-checker.url and logs how the running
 * version compares. It never throws; a failure is logged as a warning.
 */
public final class UpdateChecker {

    private final LifeHeartsPlugin plugin;

    public UpdateChecker(LifeHeartsPlugin plugin) {
        this.plugin = plugin;
    }

    public void checkAsync() {
        String url = plugin.getConfig().getString("update-checker.url", "");
        // Both keys default to off or empty, so a config without an update-checker section never
        // starts a request.
        if (!plugin.getConfig().getBoolean("update-checker.enabled", false) || url == null || url.isBlank()) {
            return;
        }

        // Read here, on the calling thread, and captured by the lambda, so the async task never
        // touches the plugin description.
        String running = plugin.getDescription().getVersion();
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
                String latest = reader.readLine();
                // An empty reply becomes "", which part reads as 0 for every segment; against a
                // running "1.0" that compares lower, so the newest-version line is logged.
                latest = latest == null ? "" : latest.trim();

                // Only a strictly greater remote version counts as newer; an equal or older one
                // gets the same newest-version message.
                if (compareVersions(latest, running) > 0) {
                    plugin.getLogger().info("A newer version is available: " + latest + " (running " + running + ").");
                } else {
                    plugin.getLogger().info("You are running the newest version (" + running + ").");
                }
            } catch (Exception e) {
                // Catching Exception also covers a malformed address and a NumberFormatException
                // from part, because both are thrown inside this task.
                plugin.getLogger().warning("Could not check for updates: " + e.getMessage());
            }
        });
    }

    // Compares dotted versions part by part as numbers, so 1.10.0 is newer than 1.9.2.
    private static int compareVersions(String first, String second) {
        String[] a = first.split("\\.");
        String[] b = second.split("\\.");
        // The shorter array is padded with zeros by part, so "1.2" and "1.2.0" compare equal.
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int difference = Integer.compare(part(a, i), part(b, i));
            if (difference != 0) {
                return difference;
            }
        }
        return 0;
    }

    private static int part(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        // Everything from the first non-digit onward is cut, so "3-SNAPSHOT" gives 3 and "rc1"
        // gives "" and then 0.
        String digits = parts[index].replaceAll("\\D.*", "");
        // A digit run too long for an int makes parseInt throw; inside checkAsync that reaches the
        // warning catch.
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
