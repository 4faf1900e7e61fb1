/*
 * Lets a player view or change the timezone used for their personal time. Console senders are
 * refused, and nothing works while the time task is off. A valid zone ID is stored both in the
 * running task and in the player data store, so it is reapplied when sync next starts; reset
 * removes it from both and restores server time. The view and set paths both print the current
 * local time and today's twilight, sunrise and sunset hours, computed for that zone.
 */
package nl.syritor.commands;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.TextStyle;
import java.util.Locale;

import nl.syritor.DayCycle;
import nl.syritor.time.SunCalculator;
import nl.syritor.time.TimezoneCoordinates;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class SetTimezoneCommand implements CommandExecutor {

    private final DayCycle plugin;

    public SetTimezoneCommand(DayCycle plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player player)) {
            sender.sendMessage("§c✗ This command can only be used by players.");
            return true;
        }

        // The task is null while sync is disabled, and every branch below dereferences it, so this
        // check must come first.
        if (plugin.getTimeTask() == null) {
            player.sendMessage("§c✗ DayCycle is currently disabled.");
            return true;
        }

        if (args.length == 0) {
            // Show current timezone and sunrise/sunset times
            ZoneId current = plugin.getTimeTask().getPlayerTimezone(player.getUniqueId());
            showTimezoneInfo(player, current);
            player.sendMessage("§7Use §e/settimezone <timezone> §7to change.");
            player.sendMessage("§7Use §e/settimezone reset §7to use server default.");
            return true;
        }

        String input = args[0];

        // Checked before any zone parsing, and in any letter case.
        if (input.equalsIgnoreCase("reset")) {
            // Reset clears the in-memory entry, the player's own time override and the saved
            // entry. Skipping any one of these would leave the old zone in effect now or after the
            // next start.
            plugin.getTimeTask().removePlayerTimezone(player.getUniqueId());
            // Reset player-specific time to use server world time
            player.resetPlayerTime();
            // Remove the saved timezone
            plugin.getPlayerDataManager().removeTimezone(player.getUniqueId());
            ZoneId defaultZone = plugin.getTimeTask().getDefaultZoneId();
            player.sendMessage("§a✓ §fTimezone reset to server default: §e" + defaultZone.getId());
            return true;
        }

        // Try to set as timezone
        try {
            // ZoneId.of accepts region IDs such as Asia/Tokyo and offset forms such as UTC+2, and
            // throws on unknown or malformed input, which the catch turns into help messages.
            ZoneId zoneId = ZoneId.of(input);
            plugin.getTimeTask().setPlayerTimezone(player.getUniqueId(), zoneId);
            // Save for persistence
            plugin.getPlayerDataManager().setTimezone(player.getUniqueId(), zoneId);
            player.sendMessage("§a✓ §fTimezone set to §e" + zoneId.getId());
            showTimezoneInfo(player, zoneId);
        } catch (Exception e) {
            player.sendMessage("§c✗ Invalid timezone: §f" + input);
            player.sendMessage("§7Examples: §fEurope/Amsterdam§7, §fAmerica/New_York§7, §fAsia/Tokyo");
            player.sendMessage("§7Full list: §nhttps://en.wikipedia.org/wiki/List_of_tz_database_time_zones");
        }

        return true;
    }

    private void showTimezoneInfo(Player player, ZoneId zoneId) {
        // Uses the zone's own wall clock, so the date handed to the calculator is today in that
        // zone, not on the server.
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        String displayName = zoneId.getDisplayName(TextStyle.FULL, Locale.ENGLISH);

        // The first two values of this array configure the calculator, and each event time below
        // comes back as a decimal hour of the day.
        double[] coords = TimezoneCoordinates.getCoordinates(zoneId);
        SunCalculator calc = new SunCalculator(coords[0], coords[1]);
        LocalDate today = now.toLocalDate();

        double nauticalDawn = calc.getNauticalDawn(today, zoneId);
        double civilDawn = calc.getCivilDawn(today, zoneId);
        double sunrise = calc.getSunrise(today, zoneId);
        double sunset = calc.getSunset(today, zoneId);
        double civilDusk = calc.getCivilDusk(today, zoneId);
        double nauticalDusk = calc.getNauticalDusk(today, zoneId);

        player.sendMessage("§6§l━━━ Your Timezone ━━━");
        player.sendMessage("§7Timezone: §f" + zoneId.getId() + " §7(" + displayName + ")");
        player.sendMessage("§7Current time: §f" + String.format("%02d:%02d", now.getHour(), now.getMinute()));
        player.sendMessage("");
        player.sendMessage("§e  ☀ §7Nautical dawn:  §f" + formatHours(nauticalDawn));
        player.sendMessage("§e  ☀ §7Civil dawn:     §f" + formatHours(civilDawn));
        player.sendMessage("§e  ☀ §7Sunrise:        §f" + formatHours(sunrise));
        player.sendMessage("§9  ☽ §7Sunset:         §f" + formatHours(sunset));
        player.sendMessage("§9  ☽ §7Civil dusk:      §f" + formatHours(civilDusk));
        player.sendMessage("§9  ☽ §7Nautical dusk:   §f" + formatHours(nauticalDusk));
        player.sendMessage("");
        // Day length runs from sunrise to sunset, while the light figure spans nautical dawn to
        // nautical dusk; for example, 5.5 to 22.25 gives 16h 45m.
        player.sendMessage("§7Day length: §f" + formatDuration(sunset - sunrise) + " §7(light: §f" + formatDuration(nauticalDusk - nauticalDawn) + "§7)");
    }

    private String formatHours(double hours) {
        // The casts truncate, so seconds are dropped: 6.999 shows as 06:59, and 18.25 gives 18 and
        // 15, printed as 18:15.
        int h = (int) hours;
        int m = (int) ((hours - h) * 60);
        return String.format("%02d:%02d", h, m);
    }

    private String formatDuration(double hours) {
        // Same truncation as formatHours but without zero padding; for example, 13.5 becomes 13h
        // 30m.
        int h = (int) hours;
        int m = (int) ((hours - h) * 60);
        return h + "h " + m + "m";
    }
}
