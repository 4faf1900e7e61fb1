package nl.syritor.tasks;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import nl.syritor.time.SunCalculator;
import nl.syritor.time.TimezoneCoordinates;

import org.bukkit.GameRule;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Synchronizes Minecraft time with real-world time based on timezone.
 * Uses NOAA solar calculations to place twilight, sunrise and sunset.
 *
 * Each run sets a fixed time per player with setPlayerTime(ticks, false);
 * periodic re-syncs keep it in step with the real clock.
 */
public class RealWorldTimeTask extends BukkitRunnable {

    private final JavaPlugin plugin;
    private final ZoneId defaultZoneId;
    private final SunCalculator defaultSunCalc;
    /**
     * playerTimezones and playerSunCalcs are always updated together. run applies a player's zone
     * only when both entries exist.
     */
    private final Map<UUID, ZoneId> playerTimezones = new ConcurrentHashMap<>();
    private final Map<UUID, SunCalculator> playerSunCalcs = new ConcurrentHashMap<>();
    // Players with fixed time overrides
    private final Set<UUID> timeOverrides = ConcurrentHashMap.newKeySet();

    // ========== MINECRAFT TIME CONSTANTS ==========
    // Core celestial events
    private static final long MC_SUNRISE = 23000;        // Sun crosses horizon
    /**
     * This value is lower than MC_SUNRISE because the day wraps through 24000 back to 0.
     */
    private static final long MC_SUNSET = 12500;         // Sun crosses horizon
    private static final long MC_FULL_DARKNESS = 13000;  // Sky becomes full dark
    /**
     * This equals MC_NAUTICAL_DAWN, so the night band ends exactly where morning nautical twilight
     * begins and the two bands meet without a jump.
     */
    private static final long MC_LAST_STAR = 22000;      // Last star visible at dawn

    // Twilight phases
    private static final long MC_NAUTICAL_DAWN = 22000;  // Stars disappear, sun ~12° below horizon
    private static final long MC_CIVIL_DAWN = 22500;     // Sky lightens before sunrise

    public RealWorldTimeTask(JavaPlugin plugin, String defaultTimezone) {
        this.plugin = plugin;
        // ZoneId.of throws on an unknown or malformed id, so a bad default aborts construction.
        this.defaultZoneId = ZoneId.of(defaultTimezone);

        double[] coords = TimezoneCoordinates.getCoordinates(defaultZoneId);
        this.defaultSunCalc = new SunCalculator(coords[0], coords[1]);

        // Disable vanilla daylight cycle on all worlds
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == World.Environment.NORMAL) {
                // Only NORMAL-environment worlds are touched; run and cancel write only to these
                // same worlds.
                world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, false);
            }
        }
    }

    /**
     * Set a specific player's timezone.
     */
    public void setPlayerTimezone(UUID playerId, ZoneId zoneId) {
        playerTimezones.put(playerId, zoneId);
        double[] coords = TimezoneCoordinates.getCoordinates(zoneId);
        playerSunCalcs.put(playerId, new SunCalculator(coords[0], coords[1]));
    }

    /**
     * Remove a player's custom timezone (will use default).
     */
    public void removePlayerTimezone(UUID playerId) {
        playerTimezones.remove(playerId);
        playerSunCalcs.remove(playerId);
    }

    /**
     * Get a player's timezone.
     */
    public ZoneId getPlayerTimezone(UUID playerId) {
        return playerTimezones.getOrDefault(playerId, defaultZoneId);
    }

    /**
     * Set a fixed time override for a player. They will no longer have their
     * time synced to real-world time until the override is removed.
     * @param playerId The player's UUID
     * @param ticks The Minecraft time ticks to display
     */
    public void setTimeOverride(UUID playerId, long ticks) {
        // The override is recorded even when the player is offline; in that case no time is
        // applied now, and run keeps skipping them until removeTimeOverride is called.
        timeOverrides.add(playerId);
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            player.setPlayerTime(ticks, false);
        }
    }

    /**
     * Remove a player's fixed time override. Their time is reset and
     * synced to real-world time again on the next run.
     * @param playerId The player's UUID
     */
    public void removeTimeOverride(UUID playerId) {
        timeOverrides.remove(playerId);
        Player player = plugin.getServer().getPlayer(playerId);
        if (player != null) {
            // After this reset the client follows world time until the next run sets a player time
            // again.
            player.resetPlayerTime();
        }
    }

    /**
     * Check if a player has a fixed time override.
     */
    public boolean hasTimeOverride(UUID playerId) {
        return timeOverrides.contains(playerId);
    }

    /**
     * Get the default timezone.
     */
    public ZoneId getDefaultZoneId() {
        return defaultZoneId;
    }

    @Override
    public void run() {
        // Set default time on normal worlds
        long defaultTicks = calculateRealisticTicks(defaultZoneId, defaultSunCalc);
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == World.Environment.NORMAL) {
                // All normal worlds share the default zone's ticks. The world keeps its day count;
                // a step back of more than half a day is the wrap past 24000 into the next day.
                long fullTime = world.getFullTime();
                long day = fullTime / 24000 + (defaultTicks < fullTime % 24000 - 12000 ? 1 : 0);
                world.setFullTime(day * 24000 + defaultTicks);
            }
        }

        // Set per-player times
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            // Skip players with fixed time overrides
            if (timeOverrides.contains(player.getUniqueId())) {
                continue;
            }

            ZoneId playerZone = playerTimezones.get(player.getUniqueId());
            SunCalculator playerCalc = playerSunCalcs.get(player.getUniqueId());

            // Players with no zone of their own get no player time, so they see the default-zone
            // world time set above.
            if (playerZone != null && playerCalc != null) {
                long playerTicks = calculateRealisticTicks(playerZone, playerCalc);
                // With relative=false the client clock is pinned to this value and does not
                // advance between runs. How often this task runs therefore decides how smoothly
                // time moves.
                player.setPlayerTime(playerTicks, false);
            }
        }
    }

    /**
     * Maps the current real-world time to Minecraft ticks by interpolating
     * between nautical twilight, civil twilight, sunrise and sunset.
     */
    private long calculateRealisticTicks(ZoneId zoneId, SunCalculator sunCalc) {
        ZonedDateTime now = ZonedDateTime.now(zoneId);
        LocalDate today = now.toLocalDate();

        // Current time as decimal hours (0-24)
        double currentHour = now.getHour() + now.getMinute() / 60.0 + now.getSecond() / 3600.0;

        // Get all astronomical events
        double nauticalDawn = sunCalc.getNauticalDawn(today, zoneId);
        double civilDawn = sunCalc.getCivilDawn(today, zoneId);
        double sunrise = sunCalc.getSunrise(today, zoneId);
        double sunset = sunCalc.getSunset(today, zoneId);
        double civilDusk = sunCalc.getCivilDusk(today, zoneId);
        double nauticalDusk = sunCalc.getNauticalDusk(today, zoneId);

        // Minecraft time boundaries
        // Time: 23000=sunrise, 6000=noon, 12500=sunset, 13000=full dark, 18000=midnight
        // See constants defined at class level: MC_NAUTICAL_DAWN, MC_CIVIL_DAWN, etc.
        long mcNauticalDawn = MC_NAUTICAL_DAWN;
        long mcCivilDawn = MC_CIVIL_DAWN;
        long mcSunrise = MC_SUNRISE;
        long mcSunset = MC_SUNSET;
        long mcCivilDusk = MC_FULL_DARKNESS;
        long mcNauticalDusk = 13500;  // Stars begin appearing (interpolated)
        long mcNauticalDawnNext = MC_LAST_STAR;  // Next day's last star

        // Map real-world time to Minecraft ticks
        long ticks;

        // The bands assume local hours ordered nauticalDawn < civilDawn < sunrise < sunset <
        // civilDusk < nauticalDusk. Any hour outside the day bands falls through to the night
        // branch.
        if (currentHour >= nauticalDawn && currentHour < civilDawn) {
            // Nautical Twilight Morning: 22000 -> 22500 (stars -> sky lightening)
            double progress = (currentHour - nauticalDawn) / (civilDawn - nauticalDawn);
            ticks = mcNauticalDawn + (long)(progress * (mcCivilDawn - mcNauticalDawn));

        } else if (currentHour >= civilDawn && currentHour < sunrise) {
            // Civil Twilight Morning: 22500 -> 23000 (sky lightening -> sunrise)
            double progress = (currentHour - civilDawn) / (sunrise - civilDawn);
            ticks = mcCivilDawn + (long)(progress * (mcSunrise - mcCivilDawn));

        } else if (currentHour >= sunrise && currentHour < sunset) {
            // Daytime: 23000 -> 6000 -> 12500 (sunrise -> noon -> sunset)
            double dayLength = sunset - sunrise;
            double dayProgress = (currentHour - sunrise) / dayLength;
            // The day span is 24000 + 12500 - 23000 = 13500 ticks. Halfway through daylight gives
            // 23000 + 6750 = 29750, which the modulo below wraps to 5750.
            long daySpan = (24000 + mcSunset) - mcSunrise;  // 23000 -> 12500 (the long way)
            ticks = mcSunrise + (long)(dayProgress * daySpan);

        } else if (currentHour >= sunset && currentHour < civilDusk) {
            // Civil Twilight Evening: 12500 -> 13000 (sunset -> sky darkening)
            double progress = (currentHour - sunset) / (civilDusk - sunset);
            ticks = mcSunset + (long)(progress * (mcCivilDusk - mcSunset));

        } else if (currentHour >= civilDusk && currentHour < nauticalDusk) {
            // Nautical Twilight Evening: 13000 -> 13500 (darkening -> stars start)
            double progress = (currentHour - civilDusk) / (nauticalDusk - civilDusk);
            ticks = mcCivilDusk + (long)(progress * (mcNauticalDusk - mcCivilDusk));

        } else {
            // Dark Morning / Dark Night: 13500 -> 18000 -> 22000 (stars -> deep night -> last star)
            double nightStart = nauticalDusk;
            // Today's nautical dawn plus 24 hours stands in for tomorrow's dawn, giving a single
            // night span.
            double nightEnd = nauticalDawn + 24;

            // Handle day wrap-around
            double nightLength = nightEnd - nightStart;
            double nightProgress;

            if (currentHour >= nauticalDusk) {
                // Before midnight
                nightProgress = (currentHour - nightStart) / nightLength;
            } else {
                // After midnight (currentHour < nauticalDawn)
                nightProgress = (currentHour + 24 - nightStart) / nightLength;
            }

            // Example: with dusk at 21.0 and dawn at 5.0 the night is 8 hours. At 1.0, progress is
            // (1 + 24 - 21) / 8 = 0.5, so ticks = 13500 + 4250 = 17750.
            long nightSpan = mcNauticalDawnNext - mcNauticalDusk;  // 13500 -> 22000
            ticks = mcNauticalDusk + (long)(nightProgress * nightSpan);
        }

        // Only the day band can reach 24000 or more; the modulo brings every result into 0..23999.
        ticks = ticks % 24000;

        return ticks;
    }

    @Override
    public synchronized void cancel() throws IllegalStateException {
        // This hands time back to vanilla before the task stops: per-player times are cleared, the
        // daylight cycle is re-enabled, and only then is super.cancel called.
        for (Player player : plugin.getServer().getOnlinePlayers()) {
            player.resetPlayerTime();
        }
        for (World world : plugin.getServer().getWorlds()) {
            if (world.getEnvironment() == World.Environment.NORMAL) {
                world.setGameRule(GameRule.DO_DAYLIGHT_CYCLE, true);
            }
        }
        super.cancel();
    }
}
