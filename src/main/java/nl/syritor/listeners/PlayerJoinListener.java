/*
 * Decides, when a player joins, whether to set their timezone automatically from their IP address.
 * A chain of early returns on the main thread stops the process when the time task is missing,
 * when auto-detection is turned off, when a timezone is already stored, or when no address is
 * available. Local and private addresses only get a delayed hint message. Every other address is
 * looked up on an async scheduler thread, and the result goes back to the main thread with
 * runTask. There the zone is applied to both the time task and the player data manager, and the
 * player is told what happened.
 */
package nl.syritor.listeners;

import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.util.Optional;

import nl.syritor.DayCycle;
import nl.syritor.geo.GeoIpLookup;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Listens for player joins and automatically sets their timezone based on IP geolocation.
 */
public class PlayerJoinListener implements Listener {

    private final DayCycle plugin;
    private final GeoIpLookup geoIpLookup;

    public PlayerJoinListener(DayCycle plugin) {
        this.plugin = plugin;
        // One GeoIpLookup is built per listener and shared by every async lookup this listener
        // starts.
        this.geoIpLookup = new GeoIpLookup(plugin);
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Skip if the plugin isn't properly initialized
        if (plugin.getTimeTask() == null) {
            // The success callback later calls getTimeTask() again, so joins are ignored until the
            // task exists.
            return;
        }

        // Check if auto-detect is enabled
        if (!plugin.getConfig().getBoolean("auto-detect-timezone", true)) {
            // A missing config key defaults to true, so detection stays on unless it is explicitly
            // set to false.
            return;
        }

        // Check if player already has a stored timezone
        if (plugin.getPlayerDataManager().hasTimezone(player.getUniqueId())) {
            // A timezone already stored for this UUID is never replaced by detection here.
            return;
        }

        // Get player's IP address
        InetSocketAddress address = player.getAddress();
        // Both the socket address and its InetAddress can be null, and both are checked before the
        // host string is read.
        if (address == null || address.getAddress() == null) {
            return;
        }

        String ip = address.getAddress().getHostAddress();

        // Skip local/private IPs
        if (ip.equals("127.0.0.1") || ip.startsWith("192.168.") ||
            ip.startsWith("10.") || ip.matches("172\\.(1[6-9]|2[0-9]|3[01])\\..*") ||
            ip.equals("0:0:0:0:0:0:0:1")) {
            // Tell the player that the timezone can't be detected for a local connection
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                // Runs 40 ticks after the join, by which time the player may have disconnected.
                if (!player.isOnline()) return;
                player.sendMessage("");
                player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "⏰ DayCycle");
                player.sendMessage(ChatColor.GRAY + "We couldn't detect your timezone (local connection).");
                player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/settimezone <timezone> " + ChatColor.GRAY + "to set it manually.");
                player.sendMessage(ChatColor.GRAY + "Example: " + ChatColor.WHITE + "/settimezone Europe/Amsterdam");
                player.sendMessage("");
            }, 40L); // Delay 2 seconds
            // No lookup is attempted for these addresses.
            return;
        }

        // Perform async lookup (to not block login)
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // Runs off the main thread; an empty Optional means nothing was detected.
            Optional<ZoneId> detected = geoIpLookup.lookupTimezone(ip);

            if (detected.isPresent()) {
                ZoneId zoneId = detected.get();

                // Switch back to main thread to update player
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Back on the main thread, the player may have quit while the lookup was
                    // running.
                    if (!player.isOnline()) return;

                    // Set both in-memory cache and persistent storage
                    plugin.getTimeTask().setPlayerTimezone(player.getUniqueId(), zoneId);
                    // The time task's copy affects the next sync run, and this write goes to the
                    // same data manager queried by the hasTimezone check above.
                    plugin.getPlayerDataManager().setTimezone(player.getUniqueId(), zoneId);

                    player.sendMessage("");
                    player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "⏰ DayCycle");
                    player.sendMessage(ChatColor.GRAY + "For the best experience, we've automatically adjusted");
                    player.sendMessage(ChatColor.GRAY + "your day/night cycle to match your location: " +
                            ChatColor.YELLOW + zoneId.getId());
                    player.sendMessage(ChatColor.GRAY + "If this isn't correct, change it with " +
                            ChatColor.YELLOW + "/settimezone <timezone>");
                    player.sendMessage("");
                });
            } else {
                // GeoIP failed - let the player know
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The failure path needs the same online check before it sends messages.
                    if (!player.isOnline()) return;

                    player.sendMessage("");
                    player.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "⏰ DayCycle");
                    player.sendMessage(ChatColor.GRAY + "We couldn't automatically detect your timezone.");
                    player.sendMessage(ChatColor.GRAY + "Use " + ChatColor.YELLOW + "/settimezone <timezone> " + ChatColor.GRAY + "to set it for a personalized day/night cycle.");
                    player.sendMessage(ChatColor.GRAY + "Example: " + ChatColor.WHITE + "/settimezone Europe/Amsterdam");
                    player.sendMessage("");
                });
            }
        });
    }
}
