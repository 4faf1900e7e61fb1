// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.UUID;

import org.bukkit.command.CommandSender;

public interface Player extends CommandSender {
    UUID getUniqueId();

    boolean isOnline();

    InetSocketAddress getAddress();

    void setPlayerTime(long time, boolean relative);

    void resetPlayerTime();
}
