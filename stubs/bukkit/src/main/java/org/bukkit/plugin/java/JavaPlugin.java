// Stand-in for the Bukkit API (stubs/bukkit): only the members that the DayCycle plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private File configFile;
    private Logger logger;
    private Map<String, PluginCommand> commands;
    private YamlConfiguration config;

    /** Called by the server before onEnable, as a real server's plug-in loader does. */
    public final void init(Server server, File dataFolder, Logger logger, Map<String, PluginCommand> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = logger;
        this.commands = commands;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override
    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name);
    }

    /** The saved config.yml over the defaults in the plug-in's own config.yml. */
    public FileConfiguration getConfig() {
        if (config == null) {
            config = new YamlConfiguration();
            try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml");
                 Reader saved = configFile.isFile() ? Files.newBufferedReader(configFile.toPath()) : null) {
                if (defaults != null) {
                    // Defaults are loaded as plain values here, so saveConfig writes them all out;
                    // Bukkit keeps the jar's config.yml as separate defaults that a save leaves
                    // out unless copyDefaults is set.
                    config.load(new InputStreamReader(defaults, StandardCharsets.UTF_8));
                }
                if (saved != null) {
                    config.load(saved);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            ((YamlConfiguration) getConfig()).save(configFile);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, e);
        }
    }

    public void saveDefaultConfig() {
        if (configFile.exists()) {
            return;
        }
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            dataFolder.mkdirs();
            Files.copy(defaults, configFile.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
