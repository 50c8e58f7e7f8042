// Stand-in for the Paper server API, written for this project: YamlConfiguration.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import org.bukkit.Bukkit;
import org.yaml.snakeyaml.*;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public class YamlConfiguration extends FileConfiguration {
    public static YamlConfiguration loadConfiguration(File file) {
        if (!file.isFile()) return new YamlConfiguration();
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return loadConfiguration(reader);
        } catch (IOException e) {
            warn("Cannot load " + file + ": " + e);
            return new YamlConfiguration();
        }
    }

    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            // Comments in the file are dropped, whereas current Bukkit keeps them and writes them
            // back on save.
            Object data = new Yaml(new SafeConstructor(new LoaderOptions())).load(reader);
            if (data instanceof Map<?, ?> map) map.forEach((k, v) -> config.set(String.valueOf(k), v));
        } catch (RuntimeException e) {
            warn("Cannot load configuration: " + e);
        }
        return config;
    }

    private static void warn(String message) {
        if (Bukkit.getServer() != null) Bukkit.getServer().print("[SEVERE] " + message);
    }

    @Override
    public String saveToString() {
        Map<String, Object> data = toMap();
        if (options().copyDefaults() && defaults != null) mergeMissing(data, defaults.toMap());
        if (data.isEmpty()) return "";
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        options.setIndent(2);
        options.setAllowUnicode(true);
        options.setWidth(4096);
        return new Yaml(options).dump(data);
    }

    @SuppressWarnings("unchecked")
    private static void mergeMissing(Map<String, Object> target, Map<String, Object> defaults) {
        defaults.forEach((k, v) -> {
            Object existing = target.get(k);
            if (existing == null) target.put(k, v);
            else if (existing instanceof Map<?, ?> && v instanceof Map<?, ?>) {
                mergeMissing((Map<String, Object>) existing, (Map<String, Object>) v);
            }
        });
    }
}
