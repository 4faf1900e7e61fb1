/*
 * Checks SunCalculator's sunrise and sunset, given as fractional local hours, against a published
 * midsummer time in Amsterdam, across a daylight-saving change, and at the fixed fallback hours
 * used in Tromsø's polar night and midnight sun.
 */
package nl.syritor.time;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.time.LocalDate;
import java.time.ZoneId;

import org.junit.jupiter.api.Test;

class SunCalculatorTest {

    private static final ZoneId AMSTERDAM = ZoneId.of("Europe/Amsterdam");
    private final SunCalculator amsterdam = new SunCalculator(52.37, 4.90);

    @Test
    void amsterdamAtMidsummer() {
        // Published: sunrise 05:18, sunset 22:06 (CEST)
        LocalDate date = LocalDate.of(2025, 6, 21);
        // 05:18 is 5 + 18/60 = 5.30 and 22:06 is 22.10; a tolerance of 0.04 hours is about 2.4
        // minutes.
        assertEquals(5.30, amsterdam.getSunrise(date, AMSTERDAM), 0.04);
        assertEquals(22.10, amsterdam.getSunset(date, AMSTERDAM), 0.04);
    }

    @Test
    void daylightSavingChangeDayUsesTheSummerOffset() {
        double sunrise = amsterdam.getSunrise(LocalDate.of(2025, 3, 30), AMSTERDAM);
        // 30 March 2025 is the day clocks move forward, so a winter-offset sunrise would differ by
        // about an hour rather than under 0.1 hours.
        assertEquals(amsterdam.getSunrise(LocalDate.of(2025, 3, 31), AMSTERDAM), sunrise, 0.1);
    }

    @Test
    void polarNightAndMidnightSunFallBackToFixedHours() {
        SunCalculator tromso = new SunCalculator(69.65, 18.96);
        ZoneId oslo = ZoneId.of("Europe/Oslo");
        LocalDate winter = LocalDate.of(2025, 12, 21);
        LocalDate summer = LocalDate.of(2025, 6, 21);
        assertEquals(8.0, tromso.getSunrise(winter, oslo));
        assertEquals(16.0, tromso.getSunset(winter, oslo));
        assertEquals(2.0, tromso.getSunrise(summer, oslo));
        assertEquals(22.0, tromso.getSunset(summer, oslo));
    }
}
