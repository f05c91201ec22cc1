/*
 * Registers the single /spy command, with no aliases, for the spy module. The module has no
 * listeners, so enable and disable are empty.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.SpyCommand;

public class SpyModule extends org.bralevan.axochat.module.Module {
    private SpyCommand spyCommand;
    /**
     * Stops repeated registerCommands calls from registering /spy again, and disable leaves it
     * set. spyCommand stays null until the first call.
     */
    private boolean registered = false;

    public SpyModule(AxoChat plugin) {
        super(plugin, "spy");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            spyCommand = new SpyCommand(plugin);
            plugin.registerCommand("spy", new ModuleCommand("spy", this, spyCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for spy module
    }
}
