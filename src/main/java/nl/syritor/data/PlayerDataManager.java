package nl.syritor.data;

import java.io.File;
import java.io.IOException;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import nl.syritor.DayCycle;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Keeps each player's timezone in players.yml in the plugin's data folder, keyed by UUID. The file
 * is loaded on creation and saved on every change.
 */
public class PlayerDataManager {

    private final DayCycle plugin;
    private final File file;
    private final YamlConfiguration data;

    public PlayerDataManager(DayCycle plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "players.yml");
        // A missing players.yml gives an empty configuration, so a first start has no timezones.
        this.data = YamlConfiguration.loadConfiguration(file);
    }

    public boolean hasTimezone(UUID playerId) {
        // Setting a key to null removes it, so this is false after removeTimezone.
        return data.getString(playerId.toString()) != null;
    }

    public void setTimezone(UUID playerId, ZoneId zoneId) {
        // Every change rewrites the whole file.
        data.set(playerId.toString(), zoneId.getId());
        save();
    }

    public void removeTimezone(UUID playerId) {
        data.set(playerId.toString(), null);
        save();
    }

    /**
     * Parses every stored entry; a malformed UUID or zone id throws.
     */
    public Map<UUID, ZoneId> getAllTimezones() {
        Map<UUID, ZoneId> timezones = new HashMap<>();
        for (String key : data.getKeys(false)) {
            timezones.put(UUID.fromString(key), ZoneId.of(data.getString(key)));
        }
        return timezones;
    }

    private void save() {
        try {
            data.save(file);
        } catch (IOException e) {
            // A failed save is only logged; the change stays in memory and is written by the next
            // save that succeeds.
            plugin.getLogger().warning("Could not save player data: " + e.getMessage());
        }
    }
}
