// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin implements Plugin {
    private boolean isEnabled = false;
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private ClassLoader classLoader;
    private Logger logger;

    /**
     * Bukkit's constructor throws IllegalStateException unless its own plugin class loader loads
     * the class; here every field waits for init.
     */
    public JavaPlugin() {
    }

    /**
     * Stand-in plumbing, not Paper API: the stand-in server calls this once, right after creating
     * the main class and before onEnable.
     */
    public final void init(Server server, PluginDescriptionFile description, File dataFolder, ClassLoader classLoader) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.classLoader = classLoader;
        // Bukkit uses a PluginLogger that puts the plug-in name before each message; this is a
        // plain named Logger.
        this.logger = Logger.getLogger(description.getName());
    }

    @Override public final Server getServer() { return server; }
    @Override public final PluginDescriptionFile getDescription() { return description; }
    @Override public final File getDataFolder() { return dataFolder; }
    @Override public final Logger getLogger() { return logger; }
    @Override public final String getName() { return description.getName(); }
    @Override public final boolean isEnabled() { return isEnabled; }

    /** Turns the plug-in on or off, calling onEnable or onDisable on a change. */
    public final void setEnabled(boolean enabled) {
        // Bukkit's setEnabled is protected; it is public here.
        if (isEnabled != enabled) {
            isEnabled = enabled;
            if (isEnabled) onEnable();
            else onDisable();
        }
    }

    /** A bundled resource of the plug-in's jar, or null. */
    public InputStream getResource(String filename) {
        // A null name is not checked here; Bukkit throws IllegalArgumentException for it.
        try {
            URL url = classLoader.getResource(filename);
            if (url == null) return null;
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            return connection.getInputStream();
        } catch (IOException e) {
            return null;
        }
    }

    /** Copies a bundled resource into the data folder; keeps an existing file unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        if (resourcePath == null || resourcePath.isEmpty()) {
            throw new IllegalArgumentException("ResourcePath cannot be null or empty");
        }
        resourcePath = resourcePath.replace('\\', '/');
        InputStream in = getResource(resourcePath);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + resourcePath + "' cannot be found");
        }
        File outFile = new File(dataFolder, resourcePath);
        try (InputStream input = in) {
            Files.createDirectories(outFile.getParentFile().toPath());
            if (!outFile.exists() || replace) {
                try (OutputStream out = Files.newOutputStream(outFile.toPath())) {
                    input.transferTo(out);
                }
            } else {
                logger.log(Level.WARNING, "Could not save " + outFile.getName() + " to " + outFile + " because " + outFile.getName() + " already exists.");
            }
        } catch (IOException e) {
            logger.log(Level.SEVERE, "Could not save " + outFile.getName() + " to " + outFile, e);
        }
    }

    @Override
    public void onEnable() {
    }

    @Override
    public void onDisable() {
    }

    @Override
    public String toString() {
        return description.getFullName();
    }
}
