/*
 * Offers the chatcolor command through a module wrapper. Enabling and disabling do nothing, so the
 * command stays registered whatever the module state and goes through the wrapper around this
 * module.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChatColorCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.module.Module;

public final class ChatColorsModule extends Module {

    /**
     * Set after the first registration, so later calls do not register the command a second time.
     */
    private boolean commandsRegistered;

    public ChatColorsModule(final AxoChat plugin) {
        super(plugin, "chat-colors");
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

        // Registers "colorchat" as an alias of "chatcolor".
        this.plugin.registerCommand(
            "chatcolor",
            new ModuleCommand("chatcolor", List.of("colorchat"), this, new ChatColorCommand(this.plugin))
        );
        this.commandsRegistered = true;
    }
}
