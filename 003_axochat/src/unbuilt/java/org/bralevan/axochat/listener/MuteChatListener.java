/*
 * Cancels asynchronous chat messages while a global mute flag in the config is on, unless the
 * sender holds the bypass permission, and tells the sender why. Nothing happens when the plugin
 * uses its synchronous chat pipeline or the "mute-chat" module is off.
 */
package org.bralevan.axochat.listener;

import io.papermc.paper.event.player.AsyncChatEvent;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;

public class MuteChatListener implements Listener {

    private final AxoChat plugin;

    public MuteChatListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * LOW priority runs before NORMAL listeners such as the per-world filter, so a muted message
     * is cancelled early.
     */
    @EventHandler(priority = EventPriority.LOW)
    public void onChat(AsyncChatEvent event) {
        if (plugin.usesSynchronousChatPipeline()) return;
        if (!plugin.getModuleManager().isModuleEnabled("mute-chat")) return;

        // The flag is read on every message, so toggling "mute-chat.muted" takes effect at once;
        // it defaults to off.
        boolean isMuted = plugin.getConfigManager().getConfig().getBoolean("mute-chat.muted", false);
        Player player = event.getPlayer();

        if (isMuted && !player.hasPermission("axochat.mutechat.bypass")) {
            event.setCancelled(true);
            player.sendMessage(MessageParser.parse(plugin, plugin.getConfigManager().getConfig().getString("mute-chat.format", "<red>El chat global ha sido silenciado por un administrador.</red>")));
        }
    }
}
