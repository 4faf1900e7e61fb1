// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit;

import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    List<World> getWorlds();

    Collection<? extends Player> getOnlinePlayers();

    Player getPlayer(UUID id);
}
