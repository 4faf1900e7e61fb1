/*
 * Resolves an IP address to a ZoneId by asking a public geolocation web service for only the
 * timezone field, in plain-text line format. Every failure path returns an empty Optional instead
 * of throwing, so callers only need to handle the value being absent.
 */
package nl.syritor.geo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.time.ZoneId;
import java.util.Optional;

import org.bukkit.plugin.java.JavaPlugin;

public class GeoIpLookup {

    private final JavaPlugin plugin;

    public GeoIpLookup(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Look up the timezone for an IP address using ip-api.com.
     */
    public Optional<ZoneId> lookupTimezone(String ip) {
        try {
            URI uri = URI.create("http://ip-api.com/line/" + ip + "?fields=timezone");
            HttpURLConnection connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setRequestMethod("GET");
            // Three-second connect and read limits bound how long the calling thread blocks on a
            // slow or unreachable service.
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(3000);

            int responseCode = connection.getResponseCode();
            // Any non-200 response yields empty without reading the body.
            if (responseCode != 200) {
                plugin.getLogger().fine("GeoIP lookup failed for IP (HTTP " + responseCode + ")");
                connection.disconnect();
                return Optional.empty();
            }

            String timezone;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                // Only the first line is read, since the request asks for the single timezone
                // field.
                timezone = reader.readLine();
            } finally {
                connection.disconnect();
            }

            // The literal word fail, a blank line or no line at all each count as no result.
            if (timezone == null || timezone.isBlank() || timezone.equals("fail")) {
                return Optional.empty();
            }

            // An unrecognised zone name throws here and is caught below, which also yields empty.
            ZoneId zoneId = ZoneId.of(timezone);
            return Optional.of(zoneId);
        } catch (Exception e) {
            // Logged at fine level, so failures are hidden under default logging.
            plugin.getLogger().fine("GeoIP lookup failed: " + e.getMessage());
            return Optional.empty();
        }
    }
}
