package nl.syritor.time;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * Calculates sun position and twilight times for a given geographic location.
 * Uses the NOAA Solar Calculator algorithm for accuracy.
 */
public class SunCalculator {

    // Solar zenith angles for different twilight types (degrees from zenith)
    public static final double ZENITH_OFFICIAL = 90.833;   // Official sunrise/sunset (accounts for refraction)
    public static final double ZENITH_CIVIL = 96.0;        // Civil twilight (sun 6° below horizon)
    public static final double ZENITH_NAUTICAL = 102.0;    // Nautical twilight (sun 12° below horizon)
    public static final double ZENITH_ASTRONOMICAL = 108.0; // Astronomical twilight (sun 18° below horizon)

    private final double latitude;
    private final double longitude;

    /**
     * Latitude is taken as degrees north and longitude as degrees east; the solar noon formula
     * subtracts 4 minutes per degree east.
     */
    public SunCalculator(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Calculate sunrise time for a given date.
     * @return Hour of day (0-24) in local time
     */
    public double getSunrise(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, true, ZENITH_OFFICIAL);
    }

    /**
     * Calculate sunset time for a given date.
     * @return Hour of day (0-24) in local time
     */
    public double getSunset(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, false, ZENITH_OFFICIAL);
    }

    /**
     * Calculate civil dawn (sky starts to lighten, sun 6° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getCivilDawn(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, true, ZENITH_CIVIL);
    }

    /**
     * Calculate civil dusk (sky still light enough to see, sun 6° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getCivilDusk(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, false, ZENITH_CIVIL);
    }

    /**
     * Calculate nautical dawn (stars start to fade, sun 12° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getNauticalDawn(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, true, ZENITH_NAUTICAL);
    }

    /**
     * Calculate nautical dusk (stars start appearing, sun 12° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getNauticalDusk(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, false, ZENITH_NAUTICAL);
    }

    /**
     * Calculate astronomical dawn (sky nearly dark, sun 18° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getAstronomicalDawn(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, true, ZENITH_ASTRONOMICAL);
    }

    /**
     * Calculate astronomical dusk (sky completely dark, sun 18° below horizon).
     * @return Hour of day (0-24) in local time
     */
    public double getAstronomicalDusk(LocalDate date, ZoneId zoneId) {
        return getSunTime(date, zoneId, false, ZENITH_ASTRONOMICAL);
    }

    /**
     * Calculate the length of daylight in hours.
     */
    public double getDayLengthHours(LocalDate date, ZoneId zoneId) {
        double sunrise = getSunrise(date, zoneId);
        double sunset = getSunset(date, zoneId);
        return sunset - sunrise;
    }

    /**
     * Calculate sun time for a given zenith angle.
     * Uses the NOAA algorithm.
     *
     * @param date The date
     * @param zoneId Timezone for output
     * @param rising True for morning (sunrise/dawn), false for evening (sunset/dusk)
     * @param zenith Solar zenith angle in degrees
     * @return Hour of day in local time (0-24)
     */
    private double getSunTime(LocalDate date, ZoneId zoneId, boolean rising, double zenith) {
        int dayOfYear = date.getDayOfYear();

        // Get timezone offset in hours (at noon, so that a daylight-saving change in the night
        // applies to the day's events)
        ZonedDateTime noonTime = ZonedDateTime.of(date.atTime(12, 0), zoneId);
        double tzOffset = noonTime.getOffset().getTotalSeconds() / 3600.0;

        // Calculate fractional year (radians)
        double gamma = 2 * Math.PI / 365 * (dayOfYear - 1);

        // Calculate equation of time (minutes)
        double eqTime = 229.18 * (
            0.000075
            + 0.001868 * Math.cos(gamma)
            - 0.032077 * Math.sin(gamma)
            - 0.014615 * Math.cos(2 * gamma)
            - 0.040849 * Math.sin(2 * gamma)
        );

        // Calculate solar declination (radians)
        double decl = 0.006918
            - 0.399912 * Math.cos(gamma)
            + 0.070257 * Math.sin(gamma)
            - 0.006758 * Math.cos(2 * gamma)
            + 0.000907 * Math.sin(2 * gamma)
            - 0.002697 * Math.cos(3 * gamma)
            + 0.00148 * Math.sin(3 * gamma);

        // Convert latitude to radians
        double latRad = Math.toRadians(latitude);

        // Calculate cosine of the hour angle
        double zenithRad = Math.toRadians(zenith);
        // A value outside [-1, 1] means the sun never reaches this zenith angle on that date, so
        // acos would be undefined.
        double cosHA = (Math.cos(zenithRad) / (Math.cos(latRad) * Math.cos(decl)))
                     - Math.tan(latRad) * Math.tan(decl);

        // Handle polar cases
        if (cosHA > 1) {
            // Sun never reaches this angle (e.g. polar night) - return defaults
            return rising ? 8.0 : 16.0;
        }
        // The fixed fallback hours keep morning events earlier than evening ones, so the caller's
        // bands stay in order.
        if (cosHA < -1) {
            // Sun never drops below this angle (e.g. midnight sun) - return defaults
            return rising ? 2.0 : 22.0;
        }

        // acos returns 0 to 180 degrees. Each degree of hour angle is 4 minutes of time, and
        // morning events lie before solar noon, hence the negative sign.
        double hourAngle = Math.toDegrees(Math.acos(cosHA));
        if (rising) {
            hourAngle = -hourAngle;
        }

        // Calculate solar noon (minutes from midnight in UTC)
        double solarNoon = (720 - 4 * longitude - eqTime);

        // Calculate sun event time (minutes from midnight in UTC)
        double eventTime = solarNoon + 4 * hourAngle;

        // Convert to local time
        double localTime = (eventTime / 60.0) + tzOffset;

        // Normalize to 0-24 range
        while (localTime < 0) localTime += 24;
        while (localTime >= 24) localTime -= 24;

        // Example for Amsterdam at longitude 4.90: solar noon is 720 - 19.6 - eqTime minutes past
        // UTC midnight, before the offset is added.
        return localTime;
    }
}
