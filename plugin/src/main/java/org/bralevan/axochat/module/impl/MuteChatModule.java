/*
 * Wires mute-chat into the plugin. Enable registers a MuteChatListener for events and, when the
 * chat pipeline service exists, a MuteChatProcessor; disable undoes both. The /mutechat command
 * (alias mc) is registered separately, only once, and stays registered after disable.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.MuteChatCommand;
import org.bralevan.axochat.feature.chat.pipeline.MuteChatProcessor;
import org.bralevan.axochat.listener.MuteChatListener;
import org.bukkit.event.HandlerList;

public class MuteChatModule extends org.bralevan.axochat.module.Module {

    private MuteChatListener listener;
    private MuteChatCommand command;
    private boolean commandsRegistered;

    public MuteChatModule(AxoChat plugin) {
        super(plugin, "mute-chat");
    }

    @Override
    public void enable() {
        // The listener is created on the first enable and reused afterwards, so disable
        // unregisters the same instance that enable registered.
        if (this.listener == null) {
            this.listener = new MuteChatListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(this.listener, plugin);
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().register(new MuteChatProcessor(plugin));
        }
    }

    @Override
    public void registerCommands() {
        // The flag turns repeated calls into no-ops, so each module instance creates and registers
        // its command once.
        if (!commandsRegistered) {
            this.command = new MuteChatCommand(plugin);
            plugin.registerCommand("mutechat", new org.bralevan.axochat.command.ModuleCommand(
                "mutechat", Arrays.asList("mc"), this, command));
            commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        // This is null when enable never ran, and then there is nothing to unregister.
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
        }
        if (plugin.getChatPipelineService() != null) {
            plugin.getChatPipelineService().unregister("mute-chat");
        }
    }
}
