/*
 * Offers true and false for the first argument, matched against the typed text lowercased (so "T"
 * gives true); any other argument count gets an empty list.
 */
package nl.syritor.commands;

import java.util.List;
import java.util.stream.Stream;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class DayCycleTabCompleter implements TabCompleter {

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length != 1) {
            return List.of();
        }
        return Stream.of("true", "false").filter(value -> value.startsWith(args[0].toLowerCase())).toList();
    }
}
