/*
 * Runs the built DayCycle plug-in end to end inside Host. start() builds a Host over a fresh temp
 * folder, which enables the plug-in, and run() feeds console lines and returns what they printed.
 * The test calls tick() itself, so scheduled tasks run only when a test ticks. Tests then check
 * the printed text, the worlds' and players' times, and the YAML files under plugins/DayCycle. A
 * local HTTP server, set as the JVM's HTTP proxy for the whole class, answers the geo-IP lookups
 * and records each address asked, and that record is shared by all tests.
 */
package nl.syritor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import nl.syritor.geo.GeoIpLookup;
import nl.syritor.time.SunCalculator;
import nl.syritor.time.TimezoneCoordinates;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Host;

/**
 * The plug-in as the server stand-in loads it from the build, with ticks driven by the test.
 */
class DayCycleTest {

    /** Answers GeoIpLookup, reached through the JVM's proxy settings as ip-api.com. */
    private static HttpServer lookupServer;
    /**
     * The server's handler thread writes this list while the test thread reads it, hence a
     * copy-on-write list; being static, it is cleared before the join test counts lookups.
     */
    private static final List<String> lookedUp = new CopyOnWriteArrayList<>();

    /**
     * JUnit gives each test a new empty folder as the Host's work folder, so config.yml and
     * players.yml start absent unless a test writes them first.
     */
    @TempDir
    File dir;
    /**
     * Collects everything Host prints: plug-in log lines and console and player messages.
     */
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private Host host;

    @BeforeAll
    static void startLookupServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below for the proxy setting.
        lookupServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        lookupServer.createContext("/line/", exchange -> {
            String ip = exchange.getRequestURI().getPath().substring("/line/".length());
            lookedUp.add(ip);
            // "203" answers a zone, but with a status other than 200
            String answer = switch (ip) {
                // Every other address, including the 100.64 ones in the join test, gets "fail".
                case "81.2.69.142", "203" -> "Europe/London\n";
                case "blank" -> "\n";
                default -> "fail\n";
            };
            byte[] body = answer.getBytes();
            exchange.sendResponseHeaders(ip.equals("203") ? 203 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        lookupServer.start();
        // With these properties, plain HTTP connections opened through java.net URLs go to this
        // server whatever host they name, so no lookup leaves the machine.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(lookupServer.getAddress().getPort()));
    }

    @AfterAll
    static void stopLookupServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        lookupServer.stop(0);
    }

    private void start() throws Exception {
        output.reset();
        // The test class loader holds the built plug-in and its plugin.yml; the constructor loads
        // and enables the plug-in before returning, so the enable output is already in output.
        host = new Host(dir, getClass().getClassLoader(), new PrintStream(output, true, StandardCharsets.UTF_8));
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        output.reset();
        for (String line : lines) {
            host.line(line);
        }
        return output.toString(StandardCharsets.UTF_8);
    }

    /** Ticks until the output holds the text, for the join lookup that runs on another thread. */
    private boolean tickUntil(String text) throws InterruptedException {
        // 250 rounds with a 20 ms sleep give the lookup about five seconds; each round ticks so
        // that work scheduled onto the host runs.
        for (int i = 0; i < 250; i++) {
            host.tick();
            if (output.toString(StandardCharsets.UTF_8).contains(text)) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    private DayCycle plugin() {
        return (DayCycle) host.plugin;
    }

    private String dataFile(String name) throws Exception {
        // The data folder is "plugins/" plus the plug-in's name, so these files sit under the temp
        // folder.
        return Files.readString(dir.toPath().resolve("plugins/DayCycle").resolve(name));
    }

    @Test
    void enableStartsSyncAndDisableHandsTimeBack() throws Exception {
        start();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("- Enabled: true"));
        assertTrue(dataFile("config.yml").contains("timezone: Europe/Amsterdam"));
        // Sync turns the daylight cycle off in the NORMAL world only; the nether keeps its cycle.
        assertFalse(host.worlds.get(0).daylightCycle);
        assertTrue(host.worlds.get(1).daylightCycle);

        run("join Alice 127.0.0.1", "as Alice settimezone Asia/Tokyo");
        Host.HostPlayer alice = host.players.get("Alice");
        // One tick lets the plug-in's timer run and set Alice's own time.
        host.tick();
        assertNotNull(alice.time);

        // stop calls onDisable, which must turn the world cycle back on and reset each synced
        // player's time.
        assertTrue(run("stop").contains("DayCycle plugin disabled."));
        assertTrue(host.worlds.get(0).daylightCycle);
        assertNull(alice.time);
    }

    @Test
    void timeTaskMapsRealTimeForWorldAndPlayers() throws Exception {
        start();
        run("join Alice 127.0.0.1", "join Bob 127.0.0.1", "as Alice settimezone Pacific/Auckland", "as Bob settimezone Asia/Tokyo");
        Host.HostPlayer alice = host.players.get("Alice");
        Host.HostPlayer bob = host.players.get("Bob");
        // An override for Bob takes precedence over his Tokyo zone, as the last assert checks.
        plugin().getTimeTask().setTimeOverride(bob.id, 1000);
        // Start the world on day 5 in the wrong band, so that only the task's own time passes
        host.worlds.get(0).fullTime = 5 * 24000 + (isDay(ZoneId.of("Europe/Amsterdam")) ? 18000 : 6000);
        host.tick();

        // 5 * 24000 = 120000: the task may only move the time within the day, never drop whole
        // days.
        assertTrue(host.worlds.get(0).fullTime >= 5 * 24000, "the day count is kept");
        // Example: if Amsterdam is in daylight now, the world starts at 120000 + 18000 = 138000,
        // which is night, and one tick must bring it into the day band.
        assertEquals(isDay(ZoneId.of("Europe/Amsterdam")), isDayTicks(host.worlds.get(0).fullTime));
        assertEquals(isDay(ZoneId.of("Pacific/Auckland")), isDayTicks(alice.time));
        assertFalse(alice.relative);
        assertEquals(1000L, bob.time);
    }

    private static boolean isDay(ZoneId zone) {
        double[] coords = TimezoneCoordinates.getCoordinates(zone);
        SunCalculator calc = new SunCalculator(coords[0], coords[1]);
        ZonedDateTime now = ZonedDateTime.now(zone);
        // 14:30 gives 14.5, the same hour scale that getSunrise and getSunset return.
        double hour = now.getHour() + now.getMinute() / 60.0;
        return hour >= calc.getSunrise(now.toLocalDate(), zone) && hour < calc.getSunset(now.toLocalDate(), zone);
    }

    /** Minecraft's day runs from sunrise at 23000 through 0 to sunset at 12500. */
    private static boolean isDayTicks(long ticks) {
        // Examples: 23500 and 6000 count as day, 12500 and 18000 as night.
        return ticks % 24000 >= 23000 || ticks % 24000 < 12500;
    }

    @Test
    void dayCycleCommandShowsAndTogglesSync() throws Exception {
        start();
        assertTrue(run("daycycle").contains("Time sync: ✓ enabled"));
        assertTrue(run("daycycle maybe").contains("✗ Usage: /daycycle <true|false>"));

        // Upper case FALSE is accepted; turning sync off restores the cycle and saves "enabled:
        // false" to config.yml.
        assertTrue(run("daycycle FALSE").contains("Normal Minecraft daylight cycle restored."));
        assertFalse(plugin().isTimeSyncRunning());
        assertTrue(host.worlds.get(0).daylightCycle);
        assertTrue(dataFile("config.yml").contains("enabled: false"));
        assertTrue(run("daycycle false").contains("already"));

        assertTrue(run("daycycle true").contains("Real-world time sync is now active."));
        assertTrue(plugin().isTimeSyncRunning());
        assertTrue(dataFile("config.yml").contains("enabled: true"));
    }

    @Test
    void dayCycleTrueWithAnInvalidTimezoneSaysSyncDidNotStart() throws Exception {
        // Written before start, so the plug-in loads with sync off and a zone id that Java does
        // not know.
        Path config = dir.toPath().resolve("plugins/DayCycle/config.yml");
        Files.createDirectories(config.getParent());
        Files.writeString(config, "enabled: false\ntimezone: Mars/Base\n");
        start();
        assertTrue(run("daycycle true").contains("Time sync did not start"));
        assertFalse(plugin().isTimeSyncRunning());
    }

    @Test
    void setTimezoneShowsSetsAndResetsAPlayersZone() throws Exception {
        start();
        run("join Alice 127.0.0.1");
        Host.HostPlayer alice = host.players.get("Alice");
        assertTrue(run("settimezone").contains("only be used by players"));
        String info = run("as Alice settimezone");
        assertTrue(info.contains("Timezone: Europe/Amsterdam") && info.contains("Sunrise:") && info.contains("Day length:"));

        assertTrue(run("as Alice settimezone Asia/Tokyo").contains("Timezone set to Asia/Tokyo"));
        assertEquals(ZoneId.of("Asia/Tokyo"), plugin().getTimeTask().getPlayerTimezone(alice.id));
        assertTrue(dataFile("players.yml").contains(alice.id + ": Asia/Tokyo"));
        assertTrue(run("as Alice settimezone Nowhere/Place").contains("Invalid timezone: Nowhere/Place"));
        host.tick();

        // reset falls back to the config's zone, drops the personal time and removes the stored
        // entry.
        assertTrue(run("as Alice settimezone reset").contains("server default: Europe/Amsterdam"));
        assertNull(alice.time);
        assertFalse(plugin().getPlayerDataManager().hasTimezone(alice.id));

        run("daycycle false");
        assertTrue(run("as Alice settimezone").contains("DayCycle is currently disabled."));
    }

    @Test
    void tabCompletion() throws Exception {
        start();
        assertEquals("true", run("tab daycycle t").strip());
        // The trailing space makes the args [true, ""], two arguments, so nothing is offered.
        assertEquals("", run("tab daycycle true ").strip());
        // Matching ignores case, and exactly one zone id starts with "europe/am".
        assertEquals("Europe/Amsterdam", run("tab settimezone europe/am").strip());
        assertEquals("reset", run("tab settimezone re").strip());
    }

    @Test
    void joinDetectsATimezoneOnlyWhereItShould() throws Exception {
        start();
        // Joins in other tests may have left addresses in the shared list.
        lookedUp.clear();
        run("join Bob 81.2.69.142");
        assertTrue(tickUntil("match your location: Europe/London"));
        assertEquals(ZoneId.of("Europe/London"), plugin().getTimeTask().getPlayerTimezone(host.players.get("Bob").id));
        assertTrue(dataFile("players.yml").contains("Europe/London"));

        run("join Carol 100.64.0.1");
        assertTrue(tickUntil("[Carol] We couldn't automatically detect your timezone."));
        // A loopback address is refused without asking the server.
        run("join Alice 127.0.0.1");
        assertTrue(tickUntil("[Alice] We couldn't detect your timezone (local connection)."));

        // Bob rejoins with a stored zone and Dave joins with auto-detect off; neither should cause
        // a lookup.
        run("quit Bob", "join Bob 81.2.69.142");
        plugin().getConfig().set("auto-detect-timezone", false);
        run("join Dave 81.2.69.142");
        plugin().getConfig().set("auto-detect-timezone", true);
        run("join Erin 100.64.0.2");
        assertTrue(tickUntil("[Erin] We couldn't automatically detect"));
        // Only Bob's first join, Carol and Erin reached the server; Alice, Bob's second join and
        // Dave did not.
        assertEquals(List.of("81.2.69.142", "100.64.0.1", "100.64.0.2"), lookedUp);
    }

    @Test
    void geoIpLookupIsEmptyOnABlankAnswerOrAStatusOtherThan200() throws Exception {
        start();
        GeoIpLookup lookup = new GeoIpLookup(host.plugin);
        // "blank" gets an empty line back from the server.
        assertEquals(Optional.empty(), lookup.lookupTimezone("blank"));
        assertEquals(Optional.empty(), lookup.lookupTimezone("203"));
    }

    @Test
    void playerTimezonesSurviveARestart() throws Exception {
        start();
        run("join Alice 127.0.0.1", "as Alice settimezone Asia/Tokyo", "stop");
        // A second Host over the same folder reads back the saved players.yml.
        start();
        assertTrue(output.toString(StandardCharsets.UTF_8).contains("Loaded 1 player timezone(s)"));
        run("join Alice 127.0.0.1");
        assertTrue(run("as Alice settimezone").contains("Timezone: Asia/Tokyo"));
    }
}
