/*
 * Bootstraps the plugin. On enable it writes the default config, builds the player data store,
 * registers the join listener and both commands, and starts the real-world time task when the
 * config's enabled flag (default true) allows it. The task lives in a single field that is null
 * whenever sync is off. Start and stop toggle that field, and commands reach it through the
 * getters, so callers must handle a null task.
 */
package nl.syritor;

import java.time.ZoneId;
import java.util.Map;
import java.util.UUID;

import nl.syritor.commands.DayCycleCommand;
import nl.syritor.commands.DayCycleTabCompleter;
import nl.syritor.commands.SetTimezoneCommand;
import nl.syritor.commands.SetTimezoneTabCompleter;
import nl.syritor.data.PlayerDataManager;
import nl.syritor.listeners.PlayerJoinListener;
import nl.syritor.tasks.RealWorldTimeTask;

import org.bukkit.plugin.java.JavaPlugin;

public class DayCycle extends JavaPlugin {

    /**
     * Non-null only while a task is scheduled; isTimeSyncRunning and the startup log both rely on
     * this.
     */
    private RealWorldTimeTask timeTask;
    private PlayerDataManager playerDataManager;

    @Override
    public void onEnable() {
        // Save default config
        saveDefaultConfig();

        // Initialize player data manager
        playerDataManager = new PlayerDataManager(this);

        // Register event listeners
        getServer().getPluginManager().registerEvents(new PlayerJoinListener(this), this);

        // Register commands
        getCommand("daycycle").setExecutor(new DayCycleCommand(this));
        getCommand("daycycle").setTabCompleter(new DayCycleTabCompleter());
        getCommand("settimezone").setExecutor(new SetTimezoneCommand(this));
        getCommand("settimezone").setTabCompleter(new SetTimezoneTabCompleter());

        // Start time sync only if enabled in the config
        if (getConfig().getBoolean("enabled", true)) {
            // Must come after the data manager is created, because starting reads the saved player
            // timezones from it.
            startTimeSync();
        }

        getLogger().info("DayCycle plugin enabled!");
        // Reports whether startTimeSync actually succeeded, so it is false both when the config
        // disables sync and when the timezone was rejected.
        getLogger().info("- Enabled: " + (timeTask != null));
        getLogger().info("- Timezone: " + getConfig().getString("timezone", "Europe/Amsterdam"));
        getLogger().info("- Auto-detect: " + getConfig().getBoolean("auto-detect-timezone", true));
    }

    @Override
    public void onDisable() {
        stopTimeSync();
        getLogger().info("DayCycle plugin disabled.");
    }

    /**
     * Start time synchronization
     */
    public void startTimeSync() {
        // A second call does nothing, so two repeating tasks are never scheduled at once.
        if (timeTask != null) {
            return; // Already running
        }

        String timezone = getConfig().getString("timezone", "Europe/Amsterdam");

        try {
            // Any exception from building the task, loading timezones or scheduling lands in the
            // catch below, which leaves sync reported as off.
            timeTask = new RealWorldTimeTask(this, timezone);

            // Load saved player timezones
            loadPlayerTimezones();

            // Run every second (20 ticks)
            timeTask.runTaskTimer(this, 0L, 20L);
        } catch (Exception e) {
            getLogger().warning("Invalid timezone: " + timezone + " - Time sync disabled!");
            // Clears a task that may have been built before the failure, so isTimeSyncRunning
            // stays accurate.
            timeTask = null;
        }
    }

    /**
     * Stop time synchronization
     */
    public void stopTimeSync() {
        if (timeTask != null) {
            // Cancelling and then nulling lets a later startTimeSync build a fresh task and reload
            // the saved per-player timezones into it.
            timeTask.cancel();
            timeTask = null;
        }
    }

    /**
     * Check if time sync is running
     */
    public boolean isTimeSyncRunning() {
        return timeTask != null;
    }

    /**
     * Load saved player timezones into the time task
     */
    private void loadPlayerTimezones() {
        // Copies each persisted entry into the task before it is scheduled, so saved per-player
        // zones apply from the first run.
        Map<UUID, ZoneId> timezones = playerDataManager.getAllTimezones();
        for (Map.Entry<UUID, ZoneId> entry : timezones.entrySet()) {
            timeTask.setPlayerTimezone(entry.getKey(), entry.getValue());
        }
        if (!timezones.isEmpty()) {
            getLogger().info("Loaded " + timezones.size() + " player timezone(s)");
        }
    }

    /**
     * Get the time task (for commands to access)
     */
    public RealWorldTimeTask getTimeTask() {
        // Null while sync is off; the timezone command checks for this before use.
        return timeTask;
    }

    /**
     * Get the player data manager
     */
    public PlayerDataManager getPlayerDataManager() {
        return playerDataManager;
    }
}
