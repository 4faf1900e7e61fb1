// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit;

public final class GameRule<T> {
    public static final GameRule<Boolean> DO_DAYLIGHT_CYCLE = new GameRule<>();

    private GameRule() {
    }
}
