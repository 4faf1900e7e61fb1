// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit;

public interface World {
    Environment getEnvironment();

    <T> boolean setGameRule(GameRule<T> rule, T newValue);

    long getFullTime();

    void setFullTime(long time);

    enum Environment {
        NORMAL, NETHER, THE_END
    }
}
