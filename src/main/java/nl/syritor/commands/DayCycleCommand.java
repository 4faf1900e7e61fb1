/*
 * Handles a command that shows sync status when given no arguments, or turns real-world time sync
 * on or off with true or false in any letter case. Each change writes the enabled flag to the
 * saved config and then starts or stops the plugin's task, so the choice also applies on the next
 * enable.
 */
package nl.syritor.commands;

import nl.syritor.DayCycle;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class DayCycleCommand implements CommandExecutor {

    private final DayCycle plugin;

    public DayCycleCommand(DayCycle plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // With no argument only status is shown; the timezone and auto-detect lines appear only
        // while sync is running.
        if (args.length == 0) {
            // Show current status
            boolean running = plugin.isTimeSyncRunning();
            sender.sendMessage("§6§l⏰ DayCycle Status");
            sender.sendMessage("§7Time sync: " + (running ? "§a✓ enabled" : "§c✗ disabled"));
            if (running) {
                String tz = plugin.getConfig().getString("timezone", "Europe/Amsterdam");
                sender.sendMessage("§7Timezone: §f" + tz);
                sender.sendMessage("§7Auto-detect: " + (plugin.getConfig().getBoolean("auto-detect-timezone", true) ? "§a✓ enabled" : "§c✗ disabled"));
            }
            sender.sendMessage("§7Usage: §e/daycycle <true|false>");
            return true;
        }

        String value = args[0].toLowerCase();
        // Anything other than true or false, in any case, is rejected here, so parseBoolean below
        // only ever sees these two words.
        if (!value.equals("true") && !value.equals("false")) {
            sender.sendMessage("§c✗ Usage: /daycycle <true|false>");
            return true;
        }

        boolean enable = Boolean.parseBoolean(value);

        if (enable) {
            // Returns early when sync is already running, so the config is not rewritten and no
            // message suggests a change.
            if (plugin.isTimeSyncRunning()) {
                sender.sendMessage("§7DayCycle is already §aenabled§7.");
                return true;
            }
            // The flag is saved before starting so the choice survives a restart. If startTimeSync
            // fails on a bad timezone, the config still says enabled and the sender is told that
            // sync did not start.
            plugin.getConfig().set("enabled", true);
            plugin.saveConfig();
            plugin.startTimeSync();
            sender.sendMessage(plugin.isTimeSyncRunning()
                    ? "§a✓ §fDayCycle §aenabled§f! Real-world time sync is now active."
                    : "§c✗ Time sync did not start: the configured timezone is invalid.");
        } else {
            // Same early return for disabling; without it, the config would be rewritten when
            // there is no task to stop.
            if (!plugin.isTimeSyncRunning()) {
                sender.sendMessage("§7DayCycle is already §cdisabled§7.");
                return true;
            }
            plugin.getConfig().set("enabled", false);
            plugin.saveConfig();
            plugin.stopTimeSync();
            sender.sendMessage("§a✓ §fDayCycle §cdisabled§f. Normal Minecraft daylight cycle restored.");
        }

        // Always true, so Bukkit never prints the command's registered usage text; usage messages
        // are sent by hand above.
        return true;
    }
}
