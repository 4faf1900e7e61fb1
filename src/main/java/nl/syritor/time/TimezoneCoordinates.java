/*
 * Supplies a latitude and longitude for a timezone, which RealWorldTimeTask passes to
 * SunCalculator as coords[0] and coords[1]. A static table, filled once at class load and only
 * read afterwards, is searched by the exact zone id string. Zones not in the table get an
 * estimate: longitude from the zone's current UTC offset at 15 degrees per hour, and a fixed
 * latitude. Table hits return the table's own array instance, while estimates return a fresh array
 * on each call.
 */
package nl.syritor.time;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;

/**
 * Provides latitude/longitude coordinates for common timezones.
 * These are used to calculate sunrise/sunset times.
 */
public class TimezoneCoordinates {

    /**
     * Maps a zone id string to {latitude, longitude} in degrees, with north and east positive,
     * e.g. London's -0.13 lies just west of Greenwich. Any id spelled differently from a key, such
     * as a fixed offset like UTC+01:00, misses and falls through to the estimate.
     */
    private static final Map<String, double[]> COORDINATES = new HashMap<>();

    static {
        // Europe
        COORDINATES.put("Europe/Amsterdam", new double[]{52.37, 4.90});
        COORDINATES.put("Europe/London", new double[]{51.51, -0.13});
        COORDINATES.put("Europe/Berlin", new double[]{52.52, 13.41});
        COORDINATES.put("Europe/Paris", new double[]{48.86, 2.35});
        COORDINATES.put("Europe/Brussels", new double[]{50.85, 4.35});
        COORDINATES.put("Europe/Madrid", new double[]{40.42, -3.70});
        COORDINATES.put("Europe/Rome", new double[]{41.90, 12.50});
        COORDINATES.put("Europe/Stockholm", new double[]{59.33, 18.07});
        COORDINATES.put("Europe/Oslo", new double[]{59.91, 10.75});
        COORDINATES.put("Europe/Copenhagen", new double[]{55.68, 12.57});
        COORDINATES.put("Europe/Helsinki", new double[]{60.17, 24.94});
        COORDINATES.put("Europe/Warsaw", new double[]{52.23, 21.01});
        COORDINATES.put("Europe/Prague", new double[]{50.08, 14.44});
        COORDINATES.put("Europe/Vienna", new double[]{48.21, 16.37});
        COORDINATES.put("Europe/Zurich", new double[]{47.38, 8.54});
        COORDINATES.put("Europe/Lisbon", new double[]{38.72, -9.14});
        COORDINATES.put("Europe/Dublin", new double[]{53.35, -6.26});
        COORDINATES.put("Europe/Athens", new double[]{37.98, 23.73});
        COORDINATES.put("Europe/Bucharest", new double[]{44.43, 26.10});
        COORDINATES.put("Europe/Moscow", new double[]{55.76, 37.62});
        COORDINATES.put("Europe/Istanbul", new double[]{41.01, 28.98});

        // North America
        COORDINATES.put("America/New_York", new double[]{40.71, -74.01});
        COORDINATES.put("America/Chicago", new double[]{41.88, -87.63});
        COORDINATES.put("America/Denver", new double[]{39.74, -104.99});
        COORDINATES.put("America/Los_Angeles", new double[]{34.05, -118.24});
        COORDINATES.put("America/Toronto", new double[]{43.65, -79.38});
        COORDINATES.put("America/Vancouver", new double[]{49.28, -123.12});
        COORDINATES.put("America/Mexico_City", new double[]{19.43, -99.13});

        // South America
        COORDINATES.put("America/Sao_Paulo", new double[]{-23.55, -46.63});
        // The key must be the full three-part id; a shorter form would not match.
        COORDINATES.put("America/Argentina/Buenos_Aires", new double[]{-34.60, -58.38});
        COORDINATES.put("America/Bogota", new double[]{4.71, -74.07});
        COORDINATES.put("America/Lima", new double[]{-12.05, -77.04});

        // Asia
        COORDINATES.put("Asia/Tokyo", new double[]{35.68, 139.69});
        COORDINATES.put("Asia/Shanghai", new double[]{31.23, 121.47});
        COORDINATES.put("Asia/Seoul", new double[]{37.57, 126.98});
        COORDINATES.put("Asia/Singapore", new double[]{1.35, 103.82});
        COORDINATES.put("Asia/Hong_Kong", new double[]{22.32, 114.17});
        COORDINATES.put("Asia/Dubai", new double[]{25.20, 55.27});
        COORDINATES.put("Asia/Kolkata", new double[]{22.57, 88.36});
        COORDINATES.put("Asia/Jakarta", new double[]{-6.21, 106.85});
        COORDINATES.put("Asia/Bangkok", new double[]{13.76, 100.50});

        // Oceania
        COORDINATES.put("Australia/Sydney", new double[]{-33.87, 151.21});
        // Negative latitudes put these zones south of the equator, which reverses the seasons in
        // SunCalculator's day-length result.
        COORDINATES.put("Australia/Melbourne", new double[]{-37.81, 144.96});
        COORDINATES.put("Australia/Perth", new double[]{-31.95, 115.86});
        COORDINATES.put("Pacific/Auckland", new double[]{-36.85, 174.76});

        // Africa
        COORDINATES.put("Africa/Cairo", new double[]{30.04, 31.24});
        COORDINATES.put("Africa/Johannesburg", new double[]{-26.20, 28.05});
        COORDINATES.put("Africa/Lagos", new double[]{6.52, 3.38});
        COORDINATES.put("Africa/Nairobi", new double[]{-1.29, 36.82});
    }

    /**
     * Get coordinates for a timezone.
     * If not found, estimates based on UTC offset.
     *
     * @param zoneId The timezone
     * @return Array of [latitude, longitude]
     */
    public static double[] getCoordinates(ZoneId zoneId) {
        // HashMap.get returns null for an unknown id, which selects the fallback below.
        double[] coords = COORDINATES.get(zoneId.getId());
        if (coords != null) {
            // The same array instance goes to every caller, so writing into it would change the
            // entry for later lookups.
            return coords;
        }

        // Fallback: estimate based on UTC offset
        // At noon in that timezone, what longitude corresponds to solar noon?
        // UTC+1 means timezone center is around 15°E
        // UTC-5 means timezone center is around 75°W
        int offsetSeconds = ZonedDateTime.now(zoneId).getOffset().getTotalSeconds();
        // The offset is taken at the current instant, so a zone observing daylight saving gives
        // different estimates across the year; e.g. 3600 s gives 1.0 h × 15 = 15.0°E, 7200 s gives
        // 30.0°E, and -18000 s gives -75.0 (75°W).
        double estimatedLongitude = (offsetSeconds / 3600.0) * 15.0;
        // Every unmatched zone gets this same latitude, whichever hemisphere it is in.
        double estimatedLatitude = 50.0; // Assume mid-latitude

        return new double[]{estimatedLatitude, estimatedLongitude};
    }
}
