/*
 * Module "anti-unicode" that registers an AntiUnicodeListener with the server and an
 * AntiUnicodeProcessor with the chat pipeline. The listener is created once and reused, while a
 * new processor is built on each enable and later removed from the pipeline by name.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.AntiUnicodeProcessor;
import org.bralevan.axochat.listener.AntiUnicodeListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

public class AntiUnicodeModule extends Module {

    private AntiUnicodeListener listener;

    public AntiUnicodeModule(AxoChat plugin) {
        super(plugin, "anti-unicode");
    }

    @Override
    public void enable() {
        // Built once; later enables reuse it.
        if (listener == null) {
            listener = new AntiUnicodeListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new AntiUnicodeProcessor(plugin));
        }
    }

    @Override
    public void disable() {
        // The listener is null only if enable has never run.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("anti-unicode");
        }
    }
}
