/*
 * Registers the single /warning command, with no aliases, for the warning module. It has no
 * listeners, so enable and disable are empty.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.WarningCommand;

public class WarningModule extends org.bralevan.axochat.module.Module {
    private WarningCommand warningCommand;
    /**
     * Keeps registerCommands from repeating itself: warningCommand is created and registered on
     * the first call only.
     */
    private boolean registered = false;

    public WarningModule(AxoChat plugin) {
        super(plugin, "warning");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            warningCommand = new WarningCommand(plugin);
            plugin.registerCommand("warning", new ModuleCommand("warning", this, warningCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for warning system
    }
}
