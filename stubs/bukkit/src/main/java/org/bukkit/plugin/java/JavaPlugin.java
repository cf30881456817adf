// Stand-in for the Bukkit API: the base class of a plug-in. The stand-in server calls init with the
// plug-in's description, data folder and class loader before onLoad.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private URLClassLoader loader;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;
    private final Map<String, PluginCommand> commands = new HashMap<>();

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, URLClassLoader loader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.loader = loader;
        this.logger = Logger.getLogger(description.getName());
        for (Map.Entry<String, Map<String, Object>> command : description.getCommands().entrySet()) {
            Object usage = command.getValue() == null ? null : command.getValue().get("usage");
            // Names are kept exactly as plugin.yml writes them, with no aliases; Bukkit's
            // getCommand lower-cases the name and also tries "plugin:name".
            commands.put(command.getKey(), new PluginCommand(usage == null ? "/" + command.getKey() : usage.toString()));
        }
    }

    public void onLoad() {}

    public void onEnable() {}

    public void onDisable() {}

    @Override
    public Server getServer() { return server; }

    public PluginDescriptionFile getDescription() { return description; }

    public String getName() { return description.getName(); }

    public File getDataFolder() { return dataFolder; }

    @Override
    public Logger getLogger() { return logger; }

    @Override
    public boolean isEnabled() { return enabled; }

    /**
     * Only the flag changes here; Bukkit's setEnabled is protected final and also calls onEnable
     * or onDisable when the state changes.
     */
    public void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** A command of this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) { return commands.get(name); }

    /** A file of the plug-in's own jar, or null. */
    public InputStream getResource(String name) {
        try {
            URL url = loader.findResource(name);
            return url == null ? null : url.openStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies the jar's config.yml into the data folder when none is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) return;
        try (InputStream in = getResource("config.yml")) {
            // With no config.yml in the jar this returns quietly, where Bukkit's saveDefaultConfig
            // throws IllegalArgumentException.
            if (in == null) return;
            dataFolder.mkdirs();
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    /** The data folder's config.yml, with the jar's copy as its defaults. */
    public FileConfiguration getConfig() {
        if (config != null) return config;
        config = new FileConfiguration();
        File file = new File(dataFolder, "config.yml");
        try {
            if (file.exists()) config.load(file);
            try (InputStream in = getResource("config.yml")) {
                if (in != null) {
                    FileConfiguration defaults = new FileConfiguration();
                    try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
                        defaults.load(reader);
                    }
                    config.setDefaults(defaults);
                }
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not load " + file, e);
        }
        return config;
    }

    public void saveConfig() {
        File file = new File(dataFolder, "config.yml");
        try {
            getConfig().save(file);
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + file, e);
        }
    }

    @Override
    public String toString() { return getName() + " v" + description.getVersion(); }
}
