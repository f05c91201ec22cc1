/*
 * Registers /ping, with no aliases, under the module name ping-command. The module has no
 * listeners, so enable and disable are empty.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.PingCommand;

public class PingModule extends org.bralevan.axochat.module.Module {
    private PingCommand pingCommand;
    /**
     * Guards registration so /ping is registered only once. pingCommand stays null until the first
     * registerCommands call.
     */
    private boolean registered = false;

    public PingModule(AxoChat plugin) {
        super(plugin, "ping-command");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            pingCommand = new PingCommand(plugin);
            plugin.registerCommand("ping", new ModuleCommand("ping", this, pingCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for ping command
    }
}
