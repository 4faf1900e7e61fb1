/*
 * Completes the first argument with "reset" and each Java zone id whose start matches the typed
 * text, case ignored, in sorted order; any other argument count gets nothing.
 */
package nl.syritor.commands;

import java.time.ZoneId;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class SetTimezoneTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        // "reset" and the zone ids that start with what was typed, ignoring case
        return Stream.concat(Stream.of("reset"), ZoneId.getAvailableZoneIds().stream())
                .filter(id -> id.regionMatches(true, 0, args[0], 0, args[0].length()))
                .sorted()
                .toList();
    }
}
