// Stand-in for the Paper server API, written for this project: Server.
package org.bukkit;

import java.io.*;
import java.net.URL;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.Consumer;
import java.util.logging.Level;
import me.clip.placeholderapi.PlaceholderAPI;
import org.bukkit.command.*;
import org.bukkit.entity.Player;
import org.bukkit.event.player.*;
import org.bukkit.plugin.*;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Server {
    private final File root;
    private final World world = new World("world");
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ScoreboardManager scoreboards = new ScoreboardManager();
    private final BanList banList = new BanList();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Map<String, Player> known = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final Map<String, String> permissions = new ConcurrentHashMap<>();
    private volatile Consumer<String> output = line -> { };

    public Server(File root, boolean withPlaceholderApi) {
        this.root = root;
        PlaceholderAPI.reset();
        if (withPlaceholderApi) pluginManager.addPlugin(() -> "PlaceholderAPI");
        Bukkit.setServer(this);
    }

    public Collection<Player> getOnlinePlayers() { return List.copyOf(online); }
    public Player getPlayerExact(String name) { return find(p -> p.getName().equalsIgnoreCase(name)); }
    public Player getPlayer(UUID id) { return find(p -> p.getUniqueId().equals(id)); }

    private Player find(java.util.function.Predicate<Player> test) {
        return online.stream().filter(test).findFirst().orElse(null);
    }

    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = getPlayerExact(name);
        if (p == null) p = known.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : new Player(this, name, uuidFor(name));
    }

    /**
     * This is the same name-based UUID an offline-mode server uses; unlike an online-mode server,
     * this stub never looks up an account UUID.
     */
    private static UUID uuidFor(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(UTF_8)); }

    public World getWorld(String name) { return world.getName().equals(name) ? world : null; }
    /**
     * The type is ignored, so name and IP bans share one list, unlike Bukkit's separate lists.
     */
    public BanList getBanList(BanList.Type type) { return banList; }
    public ScoreboardManager getScoreboardManager() { return scoreboards; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public ConsoleCommandSender getConsoleSender() { return console; }

    private PluginCommand command(List<String> tokens) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand c = plugin.isEnabled() && !tokens.isEmpty() ? plugin.getCommand(tokens.get(0)) : null;
            if (c != null) return c;
        }
        return null;
    }

    private static List<String> tokens(String line) {
        List<String> list = new ArrayList<>(Arrays.asList(line.split(" ")));
        list.removeIf(String::isEmpty);
        return list;
    }

    public boolean dispatchCommand(CommandSender sender, String commandLine) {
        List<String> tokens = tokens(commandLine);
        PluginCommand command = command(tokens);
        if (command == null) {
            sender.sendMessage("Unknown command.");
            return false;
        }
        String label = tokens.get(0);
        String[] args = tokens.subList(1, tokens.size()).toArray(new String[0]);
        CommandExecutor executor = command.getExecutor();
        // No permission check runs before the executor, and its exceptions propagate unwrapped.
        // Bukkit's PluginCommand tests the command permission first and wraps failures in
        // CommandException.
        if ((executor == null || !executor.onCommand(sender, command, label, args)) && !command.getUsage().isEmpty()) {
            for (String line : command.getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String commandLine) {
        List<String> tokens = tokens(commandLine);
        PluginCommand command = command(tokens);
        // Bukkit would fall back to an executor that implements TabCompleter, and then to online
        // player names; here there is no fallback.
        if (command == null || command.getTabCompleter() == null) return new ArrayList<>();
        List<String> args = new ArrayList<>(tokens.subList(1, tokens.size()));
        if (commandLine.endsWith(" ")) args.add("");
        List<String> result = command.getTabCompleter().onTabComplete(sender, command, tokens.get(0), args.toArray(new String[0]));
        return result == null ? new ArrayList<>() : result;
    }

    public JavaPlugin loadPlugin(ClassLoader loader) {
        JavaPlugin plugin;
        try {
            URL url = loader.getResource("plugin.yml");
            if (url == null) throw new IllegalArgumentException("plugin.yml not found");
            PluginDescriptionFile description;
            try (InputStream in = url.openStream()) {
                description = new PluginDescriptionFile(new String(in.readAllBytes(), UTF_8));
            }
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
            plugin.init(this, description, new File(root, "plugins/" + description.getName()));
            permissions.putAll(description.getPermissionDefaults());
        } catch (ReflectiveOperationException | IOException e) {
            throw new IllegalStateException("Could not load plugin", e);
        }
        plugins.add(plugin);
        pluginManager.addPlugin(plugin);
        plugin.setEnabled(true);
        try {
            plugin.onEnable();
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName(), e);
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
        }
        return plugin;
    }

    public void stop() {
        // Plugins are disabled in load order; Bukkit disables them in reverse order.
        for (JavaPlugin plugin : plugins) {
            if (!plugin.isEnabled()) continue;
            try {
                plugin.onDisable();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), e);
            }
            plugin.setEnabled(false);
            scheduler.cancelTasks(plugin);
        }
    }

    public Player join(String name) {
        Player p = getPlayerExact(name);
        if (p != null) return p;
        if (banList.isBanned(name)) {
            print(name + " could not join: " + String.valueOf(banList.getReason(name)).replaceAll("§.", ""));
            return null;
        }
        p = known.get(name.toLowerCase(Locale.ROOT));
        if (p == null) {
            p = new Player(this, name, uuidFor(name));
            p.teleport(new Location(world, 0, 64, 0, 0, 0));
            known.put(name.toLowerCase(Locale.ROOT), p);
        }
        p.setOnline(true);
        online.add(p);
        pluginManager.callEvent(new PlayerJoinEvent(p));
        p.setPlayedBefore();
        return p;
    }

    public void quit(Player player) {
        if (!online.contains(player)) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
        player.setOnline(false);
    }

    public void tick(int n) {
        for (int i = 0; i < n; i++) scheduler.tick();
    }

    public void setOutput(Consumer<String> output) { this.output = output; }
    public void print(String line) { output.accept(line); }

    public boolean permissionDefault(String node, boolean op) {
        return switch (permissions.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit also reads !operator, notoperator, !admin and notadmin as not-op; here those
            // fall through to the op default.
            case "not op", "notop", "!op", "not_op" -> !op;
            default -> op;
        };
    }
}
