// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
