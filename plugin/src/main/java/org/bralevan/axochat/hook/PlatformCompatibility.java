/*
 * Captures the server's name and version strings once at construction and decides whether the
 * runtime is Purpur. The results feed `runtimeName` and the startup log line. All values are fixed
 * for the lifetime of the object, so it must be built once the server object is available.
 */
package org.bralevan.axochat.hook;

import java.util.Locale;

import org.bralevan.axochat.AxoChat;

public final class PlatformCompatibility {

    private static final String PURPUR_CONFIG_CLASS = "org.purpurmc.purpur.PurpurConfig";

    private final AxoChat plugin;
    private final String serverName;
    private final String serverVersion;
    private final String bukkitVersion;
    private final boolean purpur;

    public PlatformCompatibility(AxoChat plugin) {
        this.plugin = plugin;
        this.serverName = plugin.getServer().getName();
        this.serverVersion = plugin.getServer().getVersion();
        this.bukkitVersion = plugin.getServer().getBukkitVersion();
        // Must run last because `detectPurpur` reads the three string fields assigned above.
        this.purpur = detectPurpur();
    }

    public boolean isPurpur() {
        return purpur;
    }

    public String serverName() {
        return serverName;
    }

    public String serverVersion() {
        return serverVersion;
    }

    public String bukkitVersion() {
        return bukkitVersion;
    }

    public String runtimeName() {
        // Reports "Purpur" whenever detection succeeded, even if `serverName` says something else.
        return purpur ? "Purpur" : serverName;
    }

    public void logDetectedRuntime() {
        String compatibility = purpur
                ? "Purpur detectado; usando compatibilidad Paper sin modificar la API."
                : "Runtime Paper-compatible detectado.";
        plugin.getLogger().info("[Compat] " + compatibility + " Bukkit: " + bukkitVersion + " | Server: " + serverVersion);
    }

    private boolean detectPurpur() {
        // First test is a case-insensitive substring match over all three strings joined together,
        // so a version string containing "Purpur" anywhere is enough.
        String combined = (serverName + " " + serverVersion + " " + bukkitVersion).toLowerCase(Locale.ROOT);
        if (combined.contains("purpur")) {
            return true;
        }
        try {
            // Fallback for branding that hides the name. The one-argument `forName` uses this
            // class's loader and initializes the class if it is found.
            Class.forName(PURPUR_CONFIG_CLASS);
            return true;
        } catch (ClassNotFoundException ignored) {
            return false;
        }
    }
}
