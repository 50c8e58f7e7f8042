/*
 * Bukkit plugin entry point that, on enable, prepares the config and bundled YAML files, clamps
 * numeric settings into allowed ranges, builds the managers and then registers commands,
 * listeners, repeating tasks and an optional PlaceholderAPI expansion. The managers and task
 * handles are kept in fields and exposed through public getters and a static instance. The order
 * of calls matters: files are merged before validation, and DataManager must exist before a
 * validated config is saved through it. reloadPlugin repeats the config, validation and task steps
 * on a running server, and onDisable cancels the tasks and shuts the managers down.
 */
package de.ralledor.lifehearts;

import de.ralledor.lifehearts.command.HeartCommand;
import de.ralledor.lifehearts.command.LifeHeartsCommand;
import de.ralledor.lifehearts.command.LivesCommand;
import de.ralledor.lifehearts.command.TeamCommand;
import de.ralledor.lifehearts.listener.PlayerDeathListener;
import de.ralledor.lifehearts.listener.PlayerJoinListener;
import de.ralledor.lifehearts.listener.TeamDamageListener;
import de.ralledor.lifehearts.listener.TeamRespawnListener;
import de.ralledor.lifehearts.manager.DataManager;
import de.ralledor.lifehearts.manager.LifeManager;
import de.ralledor.lifehearts.manager.LocaleManager;
import de.ralledor.lifehearts.manager.SoundManager;
import de.ralledor.lifehearts.manager.TeamManager;
import de.ralledor.lifehearts.task.ActionBarTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class LifeHeartsPlugin extends JavaPlugin {

    /**
     * Set at the start of onEnable and cleared in onDisable, so getInstance returns null outside
     * that window.
     */
    private static LifeHeartsPlugin instance;

    private LocaleManager localeManager;
    private SoundManager soundManager;
    private DataManager dataManager;
    private LifeManager lifeManager;
    private TeamManager teamManager;

    /**
     * Timer handles are kept so stopRuntimeTasks can cancel them before new ones start; each is
     * null while its task is not running.
     */
    private BukkitTask actionBarTask;
    private BukkitTask glowingTask;

    @Override
    public void onEnable() {
        // Assigned before any manager is built, so getInstance is non-null for the rest of
        // enabling.
        instance = this;

        getLogger().info("Starting LifeHeartsPro...");

        // Files must be written and merged before validateConfig reads getConfig, or validation
        // would check values that are about to be replaced.
        setupFiles();

        boolean configCorrected = validateConfig();

        this.soundManager = new SoundManager(this);
        this.localeManager = new LocaleManager(this);
        // DataManager has to exist before saveConfigAsync below, because that method calls
        // dataManager directly and would hit a null field otherwise.
        this.dataManager = new DataManager(this);

        if (configCorrected) {
            saveConfigAsync();
        }

        // Built only after the config has been validated, so both managers start from clamped
        // values.
        this.lifeManager = new LifeManager(this);
        this.teamManager = new TeamManager(this);

        registerCommands();
        registerEvents();
        // The glowing timer calls teamManager.syncAllGlowing, so teamManager must already be
        // assigned here.
        startActionBar();
        registerPlaceholderAPI();

        new UpdateChecker(this).checkAsync();

        getLogger().info("LifeHeartsPro enabled.");
    }

    @Override
    public void onDisable() {
        // Each manager is null-checked because onEnable may have stopped partway, leaving later
        // fields unassigned.
        stopRuntimeTasks();

        if (teamManager != null) {
            teamManager.shutdown();
        }

        if (dataManager != null) {
            dataManager.close();
        }

        instance = null;
        getLogger().info("LifeHeartsPro disabled.");
    }

    public static LifeHeartsPlugin getInstance() {
        return instance;
    }

    public LocaleManager getLocaleManager() {
        return localeManager;
    }

    public SoundManager getSoundManager() {
        return soundManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }

    public LifeManager getLifeManager() {
        return lifeManager;
    }

    public TeamManager getTeamManager() {
        return teamManager;
    }

    private void setupFiles() {
        // saveDefaultConfig writes the bundled config.yml only when none exists; reloadConfig then
        // reads the disk copy before the in-memory defaults are added.
        saveDefaultConfig();
        reloadConfig();
        ensureConfigDefaults();

        File langDir = new File(getDataFolder(), "lang");

        if (!langDir.exists()) {
            langDir.mkdirs();
        }

        // These calls copy each bundled file only when it is absent; the update calls further down
        // then merge missing keys into copies that already existed.
        createLangFile("en_us.yml");
        createLangFile("de_eu.yml");
        createLangFile("es_es.yml");
        createLangFile("fr_fr.yml");
        createResourceFile("sounds.yml");

        // Runs after ensureConfigDefaults, and if keys were added it reloads the config from disk.
        updateConfigFile();
        updateResourceFile("sounds.yml");
        updateResourceFile("lang/en_us.yml");
        updateResourceFile("lang/de_eu.yml");
        updateResourceFile("lang/es_es.yml");
        updateResourceFile("lang/fr_fr.yml");
    }

    private void ensureConfigDefaults() {
        getConfig().addDefault("locale", "en_us");

        getConfig().addDefault("lives.default", 3);
        getConfig().addDefault("lives.max", 3);
        getConfig().addDefault("lives.set-online-lives-to-default-on-reload", false);
        getConfig().addDefault("lives.min", 0);
        getConfig().addDefault("lives.lose-life-on-death", true);
        getConfig().addDefault("lives.only-lose-life-when-killed-by-player", true);
        getConfig().addDefault("lives.ban-on-zero-lives", true);

        getConfig().addDefault("heart-transfer.enabled", true);
        getConfig().addDefault("heart-transfer.minimum-hearts-after-transfer", 1);

        getConfig().addDefault("teams.enabled", true);
        getConfig().addDefault("teams.max-members", 5);
        getConfig().addDefault("teams.name.min-length", 3);
        getConfig().addDefault("teams.name.max-length", 16);
        getConfig().addDefault("teams.friendly-fire", false);
        getConfig().addDefault("teams.allow-player-teams", true);
        getConfig().addDefault("teams.allow-leave", true);
        getConfig().addDefault("teams.allow-kick", true);
        getConfig().addDefault("teams.allow-disband", true);
        getConfig().addDefault("teams.glowing.enabled", true);
        getConfig().addDefault("teams.enemy-glowing.enabled", false);
        getConfig().addDefault("teams.enemy-glowing.color", "dark_red");
        getConfig().addDefault("teams.glowing.force-main-scoreboard", false);
        getConfig().addDefault("teams.glowing.sync-interval-ticks", 100);

        getConfig().addDefault("actionbar.enabled", true);
        getConfig().addDefault("actionbar.update-interval", 40);
        getConfig().addDefault("actionbar.mode", "display");
        getConfig().addDefault("actionbar.heart-symbol", "❤");
        getConfig().addDefault("actionbar.gray-heart-symbol", "❤");
        getConfig().addDefault(
                "actionbar.display-format",
                "&c❤ &fLives: &a%lives% &c❤ &8| &bTeam: &f%team%"
        );
        getConfig().addDefault(
                "actionbar.heart-format",
                "&c%red_hearts%&7%gray_hearts% &8| &bTeam: &f%team%"
        );
        getConfig().addDefault("actionbar.show-lives", true);
        getConfig().addDefault("actionbar.show-team", true);
        getConfig().addDefault("join-message.enabled", true);
        getConfig().addDefault("join-message.show-lives", true);
        getConfig().addDefault("join-message.show-team", true);
        getConfig().addDefault("update-checker.enabled", false);
        getConfig().addDefault("storage.flush-delay-ticks", 20);
        getConfig().addDefault("debug.enabled", false);

        // With copyDefaults false, the defaults above serve only as fallbacks when reading and are
        // not written out when the config is saved.
        getConfig().options().copyDefaults(false);
    }

    /**
     * Bounds depend on earlier results, so the order is fixed: lives.min first, then lives.max
     * within [min,100], then lives.default and the transfer minimum within [min,max]. Example: min
     * 5 and max 2 gives a corrected max of 5, and a default of 9 is then lowered to 5. Returns
     * true if any key was changed, so the caller knows to save.
     */
    private boolean validateConfig() {
        FileConfiguration config = getConfig();
        boolean changed = false;

        changed |= clampInt(config, "lives.min", 0, 100, 0);

        int minLives = config.getInt("lives.min", 0);
        changed |= clampInt(config, "lives.max", minLives, 100, Math.max(3, minLives));

        int maxLives = config.getInt("lives.max", 3);
        changed |= clampInt(config, "lives.default", minLives, maxLives, Math.min(3, maxLives));
        changed |= clampInt(config, "heart-transfer.minimum-hearts-after-transfer", minLives, maxLives, Math.max(1, minLives));

        changed |= clampInt(config, "teams.max-members", 1, 500, 5);
        changed |= clampInt(config, "teams.name.min-length", 1, 32, 3);

        // The team-name maximum is clamped against the already corrected minimum, for example
        // min-length 20 forces a max-length of 16 up to 20.
        int minTeamName = config.getInt("teams.name.min-length", 3);
        changed |= clampInt(config, "teams.name.max-length", minTeamName, 32, Math.max(16, minTeamName));

        changed |= clampLong(config, "actionbar.update-interval", 10L, 1200L, 40L);
        changed |= clampLong(config, "teams.glowing.sync-interval-ticks", 20L, 1200L, 100L);
        changed |= clampLong(config, "storage.flush-delay-ticks", 1L, 200L, 20L);

        return changed;
    }

    /**
     * A missing key reads as defaultValue; if that is in range nothing is written and false is
     * returned. Example: lives.min of 150 with range 0..100 is set to 100, a warning is logged and
     * true is returned.
     */
    private boolean clampInt(FileConfiguration config, String path, int min, int max, int defaultValue) {
        int current = config.getInt(path, defaultValue);
        int corrected = Math.max(min, Math.min(max, current));

        if (current == corrected) {
            return false;
        }

        config.set(path, corrected);
        getLogger().warning("Corrected " + path + " from " + current + " to " + corrected + ".");
        return true;
    }

    /**
     * Same as clampInt but for tick counts read as long, for example an actionbar.update-interval
     * of 5 becomes 10.
     */
    private boolean clampLong(FileConfiguration config, String path, long min, long max, long defaultValue) {
        long current = config.getLong(path, defaultValue);
        long corrected = Math.max(min, Math.min(max, current));

        if (current == corrected) {
            return false;
        }

        config.set(path, corrected);
        getLogger().warning("Corrected " + path + " from " + current + " to " + corrected + ".");
        return true;
    }

    private void updateConfigFile() {
        File configFile = new File(getDataFolder(), "config.yml");

        // Nothing to merge when no config.yml is on disk.
        if (!configFile.exists()) {
            return;
        }

        // The bundled jar copy is the source of missing keys; an I/O or runtime failure is only
        // logged, so enabling goes on with the file as it is.
        try (InputStreamReader reader = new InputStreamReader(getResource("config.yml"), StandardCharsets.UTF_8)) {
            YamlConfiguration defaultConfig = YamlConfiguration.loadConfiguration(reader);
            YamlConfiguration localConfig = YamlConfiguration.loadConfiguration(configFile);

            boolean changed = copyMissingDefaults(localConfig, defaultConfig);

            if (changed) {
                localConfig.save(configFile);
                // Reloaded so getConfig reflects the keys that were just written.
                reloadConfig();
                getLogger().info("Updated config.yml with missing default keys.");
            }
        } catch (IOException | RuntimeException e) {
            getLogger().warning("Could not update config.yml defaults: " + e.getMessage());
        }
    }

    private void createLangFile(String fileName) {
        createResourceFile("lang/" + fileName);
    }

    private void createResourceFile(String fileName) {
        File targetFile = new File(getDataFolder(), fileName);

        // saveResource is called with replace false and only for absent files, so existing user
        // edits are never overwritten here.
        if (!targetFile.exists()) {
            getLogger().info("Creating resource file " + fileName);
            saveResource(fileName, false);
        }
    }

    private void updateResourceFile(String resourcePath) {
        File targetFile = new File(getDataFolder(), resourcePath);

        // A missing file is copied whole from the jar, which already holds every key, so no merge
        // is needed.
        if (!targetFile.exists()) {
            createResourceFile(resourcePath);
            return;
        }

        try (InputStreamReader reader = new InputStreamReader(getResource(resourcePath), StandardCharsets.UTF_8)) {
            YamlConfiguration defaultFile = YamlConfiguration.loadConfiguration(reader);
            YamlConfiguration localFile = YamlConfiguration.loadConfiguration(targetFile);

            boolean changed = copyMissingDefaults(localFile, defaultFile);

            if (changed) {
                // Only the changed file is saved; unlike config.yml nothing is reloaded here.
                localFile.save(targetFile);
                getLogger().info("Updated " + resourcePath + " with missing default keys.");
            }
        } catch (IOException | RuntimeException e) {
            getLogger().warning("Could not update " + resourcePath + ": " + e.getMessage());
        }
    }

    // Recursively adds keys that exist in defaults but not in target; existing values are kept.
    private boolean copyMissingDefaults(ConfigurationSection target, ConfigurationSection defaults) {
        boolean changed = false;

        for (String key : defaults.getKeys(false)) {
            Object defaultValue = defaults.get(key);

            // For a nested section the target gets an empty section if it lacks one, then the
            // method recurses, so missing leaf keys at any depth are added.
            if (defaultValue instanceof ConfigurationSection defaultSection) {
                ConfigurationSection targetSection = target.getConfigurationSection(key);

                if (targetSection == null) {
                    target.createSection(key);
                    targetSection = target.getConfigurationSection(key);
                    changed = true;
                }

                if (targetSection != null && copyMissingDefaults(targetSection, defaultSection)) {
                    changed = true;
                }

                // Skipping the value branch keeps a whole default section from being copied over a
                // target section that already exists.
                continue;
            }

            // Only absent keys are set, so values the user changed stay as they are.
            if (!target.contains(key)) {
                target.set(key, defaultValue);
                changed = true;
            }
        }

        return changed;
    }

    private void registerCommands() {
        // getCommand returns null when the command is not declared in plugin.yml; each missing
        // command is logged and registration goes on with the rest.
        PluginCommand mainCommand = getCommand("lifeheartspro");

        if (mainCommand != null) {
            LifeHeartsCommand lifeHeartsCommand = new LifeHeartsCommand(this);
            mainCommand.setExecutor(lifeHeartsCommand);
            mainCommand.setTabCompleter(lifeHeartsCommand);
        } else {
            getLogger().warning("Command lifeheartspro not found!");
        }

        PluginCommand reviveCommand = getCommand("revive");

        if (reviveCommand != null) {
            // revive gets its own LifeHeartsCommand instance as executor and, unlike the main
            // command, no tab completer.
            reviveCommand.setExecutor(new LifeHeartsCommand(this));
        } else {
            getLogger().warning("Command revive not found!");
        }

        PluginCommand heartCommand = getCommand("heart");

        if (heartCommand != null) {
            HeartCommand command = new HeartCommand(this);
            heartCommand.setExecutor(command);
            heartCommand.setTabCompleter(command);
        } else {
            getLogger().warning("Command heart not found!");
        }

        PluginCommand teamCommand = getCommand("team");

        if (teamCommand != null) {
            TeamCommand command = new TeamCommand(this);
            teamCommand.setExecutor(command);
            teamCommand.setTabCompleter(command);
        } else {
            getLogger().warning("Command team not found!");
        }

        PluginCommand livesCommand = getCommand("lives");

        if (livesCommand != null) {
            LivesCommand command = new LivesCommand(this);
            livesCommand.setExecutor(command);
            livesCommand.setTabCompleter(command);
        } else {
            getLogger().warning("Command lives not found!");
        }
    }

    private void registerEvents() {
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        getServer().getPluginManager().registerEvents(new PlayerDeathListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamDamageListener(this), this);
        getServer().getPluginManager().registerEvents(new TeamRespawnListener(this), this);
    }

    private void startActionBar() {
        // Cancelling first lets this method be called again from reload without stacking duplicate
        // timers.
        stopRuntimeTasks();

        if (getConfig().getBoolean("actionbar.enabled")) {
            long interval = getConfig().getLong("actionbar.update-interval", 40L);
            // Clamped again with the same 10..1200 range as validateConfig. Example: an interval
            // of 40 runs the task first after 20 ticks and then every 40 ticks, about every two
            // seconds.
            long corrected = Math.max(10L, Math.min(1200L, interval));

            this.actionBarTask = new ActionBarTask(this).runTaskTimer(this, 20L, corrected);
            getLogger().info("ActionBar task started with interval " + corrected + " ticks.");
        }

        if (getConfig().getBoolean("teams.glowing.enabled", true)) {
            long interval = getConfig().getLong("teams.glowing.sync-interval-ticks", 100L);
            long corrected = Math.max(20L, Math.min(1200L, interval));

            // Runs on the main server thread, first after 40 ticks, then at the clamped interval
            // of 20..1200 ticks.
            this.glowingTask = Bukkit.getScheduler().runTaskTimer(this, () -> teamManager.syncAllGlowing(), 40L, corrected);
            getLogger().info("Team glowing sync task started with interval " + corrected + " ticks.");
        }
    }

    private void stopRuntimeTasks() {
        if (actionBarTask != null) {
            actionBarTask.cancel();
            actionBarTask = null;
        }

        if (glowingTask != null) {
            glowingTask.cancel();
            glowingTask = null;
        }
    }

    /**
     * Restarts both timers with the current in-memory config values; the config file is not
     * reread.
     */
    public void restartRuntimeTasks() {
        startActionBar();
    }

    public void saveConfigAsync() {
        // The YAML text is built from getConfig on the calling thread, so later edits to the
        // config do not change what is handed to DataManager; defaults are not part of that text
        // because copyDefaults is false.
        dataManager.saveConfiguration(getDataFolder().toPath().resolve("config.yml"), getConfig().saveToString());
    }

    // The expansion is loaded by reflection so the plugin still loads when PlaceholderAPI is absent.
    private void registerPlaceholderAPI() {
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") != null) {
            try {
                Class<?> expansionClass = Class.forName("de.ralledor.lifehearts.placeholder.LifeHeartsExpansion");
                Object expansion = expansionClass.getConstructor(LifeHeartsPlugin.class).newInstance(this);
                expansionClass.getMethod("register").invoke(expansion);

                getLogger().info("PlaceholderAPI expansion registered.");
            } catch (Exception e) {
                getLogger().warning("PlaceholderAPI expansion could not be registered: " + e.getMessage());
            }
        } else {
            getLogger().info("PlaceholderAPI not found, skipping...");
        }
    }

    public void reloadPlugin() {
        // Pending data is flushed first so the load further down reads what was last written
        // rather than older disk state.
        dataManager.flush();
        reloadConfig();
        ensureConfigDefaults();
        // Defaults are added again after reloadConfig because reloading replaces the config object
        // that held them.
        boolean changed = validateConfig();
        soundManager.reload();
        localeManager.reload();
        // Sounds, locale and stored data are reloaded after validation so they see the corrected
        // config.
        dataManager.load();

        if (changed) {
            saveConfigAsync();
        }

        // The life cache is cleared after the data reload so the following reset or clamp works on
        // freshly loaded values.
        lifeManager.clearCache();

        // Either every online player is set back to the configured default, or their lives are
        // only clamped into the possibly changed min and max.
        if (getConfig().getBoolean("lives.set-online-lives-to-default-on-reload", false)) {
            lifeManager.resetAllOnlineLivesToDefault();
        } else {
            lifeManager.clampAllOnlineLivesToBounds();
        }

        teamManager.reloadPersistentData();
        // Restarts the timers so changed intervals and enabled flags take effect.
        startActionBar();

        getLogger().info("LifeHeartsPro reloaded.");
    }
}
