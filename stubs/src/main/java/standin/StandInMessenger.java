// Stand-in server (stubs/): plugin-messaging channels. What a player sends on a registered outgoing
// channel goes to the proxy link, if one is set; what comes back is handed to the incoming listeners.
package standin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;

final class StandInMessenger implements Messenger {
    private final StandInServer server;
    private final Set<String> outgoing = new HashSet<>();
    private final List<Object[]> incoming = new ArrayList<>();

    StandInMessenger(StandInServer server) {
        this.server = server;
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.add(channel);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        outgoing.remove(channel);
    }

    @Override
    public synchronized void registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.add(new Object[] {plugin, channel, listener});
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        incoming.removeIf(entry -> entry[0] == plugin && entry[1].equals(channel) && entry[2] == listener);
    }

    synchronized boolean isOutgoing(String channel) {
        return outgoing.contains(channel);
    }

    /** A message that reached this server for the given player. */
    void deliver(String channel, Player player, byte[] message) {
        List<Object[]> listeners;
        synchronized (this) {
            listeners = new ArrayList<>(incoming);
        }
        for (Object[] entry : listeners) {
            if (entry[1].equals(channel)) {
                ((PluginMessageListener) entry[2]).onPluginMessageReceived(channel, player, message);
            }
        }
    }
}
