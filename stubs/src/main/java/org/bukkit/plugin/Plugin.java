// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;

public interface Plugin {
    File getDataFolder();
    PluginDescriptionFile getDescription();
    Server getServer();
    boolean isEnabled();
    void onEnable();
    void onDisable();
    Logger getLogger();
    String getName();
}
