/*
 * Registers four chat utility commands, each wrapped with this module in a ModuleCommand. Enabling
 * and disabling do nothing, so the commands stay registered for the life of the plugin. A flag
 * makes repeated calls to registerCommands register nothing new.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ChatFilterCommand;
import org.bralevan.axochat.command.ChatViewCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.RawTellCommand;
import org.bralevan.axochat.module.Module;

public final class ChatFunctionsModule extends Module {

    private boolean commandsRegistered;

    public ChatFunctionsModule(final AxoChat plugin) {
        super(plugin, "chat-functions");
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public void registerCommands() {
        // Without this guard, a second call would register all four names again and create fresh
        // command objects.
        if (this.commandsRegistered) {
            return;
        }

        this.plugin.registerCommand("axoview", new ModuleCommand("axoview", this, new ChatViewCommand(this.plugin)));
        this.plugin.registerCommand("chatfilter", new ModuleCommand("chatfilter", this, new ChatFilterCommand(this.plugin)));
        // tellsimple and tellmini share the RawTellCommand class. They differ only in the boolean
        // flag: false for tellsimple and true for tellmini.
        this.plugin.registerCommand("tellsimple", new ModuleCommand("tellsimple", this, new RawTellCommand(this.plugin, false)));
        this.plugin.registerCommand("tellmini", new ModuleCommand("tellmini", this, new RawTellCommand(this.plugin, true)));
        this.commandsRegistered = true;
    }
}
