// Stand-in for the Paper server API, written for this project: JavaPlugin.
package org.bukkit.plugin.java;

import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.logging.*;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.*;
import org.bukkit.plugin.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Logger logger;
    private volatile FileConfiguration config;
    private volatile boolean enabled;
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();

    /** Stand-in: called once by Server.loadPlugin before onEnable. */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
        if (this.server != null) throw new IllegalStateException("Plugin already initialised");
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        description.getCommands().forEach((name, usage) -> commands.put(name.toLowerCase(Locale.ROOT), new PluginCommand(name, usage)));
        logger = new Logger(description.getName(), null) { };
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            public void publish(LogRecord r) {
                String thrown = r.getThrown() == null ? "" : ": " + r.getThrown();
                server.print("[" + r.getLevel() + "] [" + getName() + "] " + new SimpleFormatter().formatMessage(r) + thrown);
            }

            public void flush() { }
            public void close() { }
        });
    }

    public String getName() { return description.getName(); }
    public Server getServer() { return server; }
    public PluginDescriptionFile getDescription() { return description; }
    public File getDataFolder() { return dataFolder; }
    public Logger getLogger() { return logger; }
    public boolean isEnabled() { return enabled; }
    /**
     * Only the flag changes here; in Bukkit this method is protected and calls onEnable or
     * onDisable when the state actually changes.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    /**
     * Only the command names from the description are found here, matched in lower case; Bukkit
     * also resolves the pluginname:command form through the server.
     */
    public PluginCommand getCommand(String name) { return commands.get(name.toLowerCase(Locale.ROOT)); }

    public void onEnable() { }
    public void onDisable() { }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
        InputStream in = getResource("config.yml");
        if (in != null) {
            try (Reader reader = new InputStreamReader(in, UTF_8)) {
                loaded.setDefaults(YamlConfiguration.loadConfiguration(reader));
            } catch (IOException ignored) {
                // only closing can fail here
            }
        }
        config = loaded;
    }

    public void saveDefaultConfig() {
        if (!new File(dataFolder, "config.yml").exists()) saveResource("config.yml", false);
    }

    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    public void saveResource(String path, boolean replace) {
        path = path.replace('\\', '/');
        File out = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (out.exists() && !replace) {
                logger.warning("Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            out.getParentFile().mkdirs();
            Files.copy(in, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, e);
        }
    }
}
