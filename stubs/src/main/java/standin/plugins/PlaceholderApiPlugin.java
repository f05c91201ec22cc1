// Stand-in for the PlaceholderAPI plug-in (stubs/): its registry of expansions lives in the
// me.clip stand-ins; the plug-in only drops every expansion when it is disabled.
package standin.plugins;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.plugin.java.JavaPlugin;

public final class PlaceholderApiPlugin extends JavaPlugin {
    public static final String NAME = "PlaceholderAPI";

    @Override
    public void onDisable() {
        PlaceholderExpansion.unregisterAll();
    }
}
