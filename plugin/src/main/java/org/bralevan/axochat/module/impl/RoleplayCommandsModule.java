/*
 * Registers the roleplay commands /me and /roll, neither with aliases, as one module that has no
 * listeners, so enable and disable are empty.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.MeCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.RollCommand;

public class RoleplayCommandsModule extends org.bralevan.axochat.module.Module {
    private MeCommand meCommand;
    private RollCommand rollCommand;
    /**
     * One flag covers both commands: the first registerCommands call creates and registers them,
     * later calls do nothing, and disable leaves it set.
     */
    private boolean registered = false;

    public RoleplayCommandsModule(AxoChat plugin) {
        super(plugin, "roleplay-commands");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            meCommand = new MeCommand(plugin);
            rollCommand = new RollCommand(plugin);

            plugin.registerCommand("me", new ModuleCommand("me", this, meCommand));
            plugin.registerCommand("roll", new ModuleCommand("roll", this, rollCommand));

            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for roleplay commands
    }
}
