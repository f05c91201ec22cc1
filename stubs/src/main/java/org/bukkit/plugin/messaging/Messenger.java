// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public interface Messenger {
    void registerOutgoingPluginChannel(Plugin plugin, String channel);
    void unregisterOutgoingPluginChannel(Plugin plugin, String channel);
    void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
    void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener);
}
