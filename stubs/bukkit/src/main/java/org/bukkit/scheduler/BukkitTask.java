// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    void cancel();
}
