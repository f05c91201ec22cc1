/*
 * Registers the emojis command, with the alias "emoji", at most once. Enabling and disabling are
 * empty, so the command stays registered after the module is disabled.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.EmojiCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.module.Module;

public final class ChatEmojisModule extends Module {

    private boolean commandRegistered;

    public ChatEmojisModule(final AxoChat plugin) {
        super(plugin, "chat-emojis");
    }

    @Override
    public void enable() {
    }

    @Override
    public void registerCommands() {
        // The flag is never reset, so the command is registered only once for the life of this
        // module instance.
        if (!this.commandRegistered) {
            this.plugin.registerCommand("emojis", new ModuleCommand("emojis", List.of("emoji"), this, new EmojiCommand(this.plugin)));
            this.commandRegistered = true;
        }
    }

    @Override
    public void disable() {
    }
}
