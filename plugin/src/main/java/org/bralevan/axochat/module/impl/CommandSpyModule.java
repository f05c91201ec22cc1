/*
 * Module "command-spy" that registers a CommandSpyListener on enable and unregisters it on
 * disable, and separately registers a "commandspy" command with the "cmdspy" alias. The command is
 * wrapped in a ModuleCommand tied to this module. The listener is created once and reused, and the
 * registered flag limits command registration to once per instance.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.CommandSpyCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.listener.CommandSpyListener;
import org.bralevan.axochat.module.Module;
import org.bukkit.event.HandlerList;

public class CommandSpyModule extends Module {

    private CommandSpyListener listener;
    private CommandSpyCommand commandSpyCommand;
    /**
     * Set after the first registration so repeated calls to registerCommands register nothing
     * further.
     */
    private boolean registered = false;

    public CommandSpyModule(AxoChat plugin) {
        super(plugin, "command-spy");
    }

    @Override
    public void enable() {
        if (listener == null) {
            listener = new CommandSpyListener(plugin);
        }
        plugin.getServer().getPluginManager().registerEvents(listener, plugin);
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            commandSpyCommand = new CommandSpyCommand(plugin);
            // The command is registered under "commandspy" with this module passed to
            // ModuleCommand alongside the handler.
            plugin.registerCommand("commandspy", new ModuleCommand("commandspy", List.of("cmdspy"), this, commandSpyCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
        // Only the listener is unregistered here; command registration is untouched.
        if (listener != null) {
            HandlerList.unregisterAll(listener);
        }
    }
}
