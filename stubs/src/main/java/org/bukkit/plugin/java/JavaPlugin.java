// Stand-in for the Bukkit API: a plugin's main class.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private String name;
    private Logger logger;
    private boolean enabled;
    private FileConfiguration config;

    /** Called by the stand-in server when it loads the plugin. */
    public final void init(String name) {
        this.name = name;
        // A plain named Logger, so messages lack the name prefix that Bukkit's PluginLogger adds.
        this.logger = Logger.getLogger(name);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    /** Called by the stand-in server, as Bukkit's plugin loader does. */
    public final void setEnabled(boolean enabled) {
        if (this.enabled == enabled) return;
        logger.info((enabled ? "Enabling " : "Disabling ") + name);
        this.enabled = enabled;
        if (enabled) onEnable(); else onDisable();
    }

    @Override
    public final String getName() {
        return name;
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    public final Logger getLogger() {
        return logger;
    }

    public final File getDataFolder() {
        return new File("plugins", name);
    }

    public PluginCommand getCommand(String name) {
        return Bukkit.getServer().getPluginCommand(name);
    }

    public FileConfiguration getConfig() {
        if (config != null) return config;
        config = new FileConfiguration();
        // A missing config.yml throws here, where Bukkit gives an empty configuration whose
        // defaults come from the jar's config.yml.
        try (InputStream in = new FileInputStream(new File(getDataFolder(), "config.yml"))) {
            config.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return config;
    }

    public void saveDefaultConfig() {
        File file = new File(getDataFolder(), "config.yml");
        if (file.exists()) return;
        file.getParentFile().mkdirs();
        try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
