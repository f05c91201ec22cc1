package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.listener.PerWorldChatListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

/**
 * Per-world chat works through PerWorldChatListener on the async path; the synchronous pipeline
 * applies PerWorldChatRules itself.
 */
public class PerWorldChatModule extends Module {

    private PerWorldChatListener listener;

    public PerWorldChatModule(AxoChat plugin) {
        super(plugin, "per-world-chat");
    }

    @Override
    public void enable() {
        // The listener is reused across re-enables; only its event registration is redone.
        if (listener == null) {
            listener = new PerWorldChatListener(plugin);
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
