/*
 * Exposes the chat recall command as a module that has no listeners, so enable and disable have
 * nothing to do.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChatRecallCommand;
import org.bralevan.axochat.command.ModuleCommand;

public final class MessageRecallModule extends org.bralevan.axochat.module.Module {
    /**
     * Guards registerCommands so repeated calls register /recallmessage, with alias recall, only
     * once. disable never resets it.
     */
    private boolean commandsRegistered;

    public MessageRecallModule(final AxoChat plugin) {
        super(plugin, "message-recall");
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public void registerCommands() {
        if (this.commandsRegistered) {
            return;
        }
        this.plugin.registerCommand(
                "recallmessage",
                new ModuleCommand("recallmessage", List.of("recall"), this, new ChatRecallCommand(this.plugin))
        );
        this.commandsRegistered = true;
    }
}
