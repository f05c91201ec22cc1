package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.listener.LogsListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

/**
 * Logs chat, commands and signs through LogsListener into ChatLogService; the synchronous pipeline
 * logs chat after delivery.
 */
public class LogsModule extends Module {

    private LogsListener listener;

    public LogsModule(AxoChat plugin) {
        super(plugin, "logs");
    }

    @Override
    public void enable() {
        // The listener is reused across re-enables; only its event registration is redone.
        if (listener == null) {
            listener = new LogsListener(plugin);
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
