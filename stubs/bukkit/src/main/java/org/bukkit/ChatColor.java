// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit;

public enum ChatColor {
    GOLD('6'), BOLD('l'), GRAY('7'), YELLOW('e'), WHITE('f');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
