package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.listener.ChatFormatListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

/**
 * Chat format works through ChatFormatListener on the async path; the synchronous pipeline formats
 * through its own coordinator.
 */
public class ChatFormatModule extends Module {

    private ChatFormatListener listener;

    public ChatFormatModule(AxoChat plugin) {
        super(plugin, "chat-format");
    }

    @Override
    public void enable() {
        // The listener is reused across re-enables; only its event registration is redone.
        if (listener == null) {
            listener = new ChatFormatListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void disable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
