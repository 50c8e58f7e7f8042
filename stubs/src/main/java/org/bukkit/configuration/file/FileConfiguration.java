// Stand-in for the Paper server API, written for this project: FileConfiguration.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.bukkit.configuration.ConfigurationSection;

public abstract class FileConfiguration extends ConfigurationSection {
    public static class Options {
        private boolean copy;

        public Options copyDefaults(boolean value) {
            copy = value;
            return this;
        }

        public boolean copyDefaults() { return copy; }
    }

    private final Options options = new Options();

    public Options options() { return options; }

    public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new ConfigurationSection();
        defaults.set(path, value);
    }

    /**
     * Accepts null, which clears the defaults; Bukkit rejects null here.
     */
    public void setDefaults(ConfigurationSection defaults) { this.defaults = defaults; }

    public abstract String saveToString();

    public void save(File file) throws IOException {
        File parent = file.getAbsoluteFile().getParentFile();
        if (parent != null) parent.mkdirs();
        Files.writeString(file.toPath(), saveToString(), StandardCharsets.UTF_8);
    }
}
