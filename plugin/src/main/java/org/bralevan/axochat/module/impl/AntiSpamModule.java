/*
 * Module "anti-spam" that wires an AntiSpamListener into the server and an AntiSpamProcessor into
 * the chat pipeline. Both objects are created lazily on the first enable and reused across later
 * enable and disable cycles, so any state they hold survives a toggle. Disable unregisters the
 * listener's handlers and removes the processor from the pipeline by name.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.chat.pipeline.AntiSpamProcessor;
import org.bralevan.axochat.listener.AntiSpamListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

public class AntiSpamModule extends Module {

    private AntiSpamListener listener;
    private AntiSpamProcessor processor;

    public AntiSpamModule(AxoChat plugin) {
        super(plugin, "anti-spam");
    }

    @Override
    public void enable() {
        // Created only once; re-enabling registers the same instance again.
        if (listener == null) {
            listener = new AntiSpamListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
        // The processor is built even when the pipeline service is null, ready for a later enable.
        if (processor == null) {
            processor = new AntiSpamProcessor(plugin);
        }
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(processor);
        }
    }

    @Override
    public void disable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
        if (plugin.getChatPipelineService() != null) {
            // Removed by the key "anti-spam"; the cached processor object itself is kept.
            plugin.getChatPipelineService().unregister("anti-spam");
        }
    }
}
