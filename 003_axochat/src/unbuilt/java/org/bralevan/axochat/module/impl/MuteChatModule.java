/*
 * Ties the mute-chat listener and the /mutechat command, alias mc, to the module lifecycle. The
 * listener is created on the first enable and reused after that. It is registered on each enable
 * and unregistered on disable, while the command is built and registered only once.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.MuteChatCommand;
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
        // Reusing one listener instance lets unregisterAll in disable remove exactly what enable
        // registered.
        if (listener == null) {
            listener = new MuteChatListener(plugin);
        }

        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void registerCommands() {
        // commandsRegistered stays true after disable, so enabling the module again does not
        // register the command a second time.
        if (!commandsRegistered) {
            command = new MuteChatCommand(plugin);
            plugin.registerCommand("mutechat",
                    new ModuleCommand("mutechat", Arrays.asList("mc"), this, command));
            commandsRegistered = true;
        }
    }

    @Override
    public void disable() {
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
