/*
 * Registers /spy with aliases socialspy and sspy once, wrapped in a ModuleCommand that is given
 * this module. There is no listener, so enable and disable do nothing, and the command stays
 * registered after disable.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.SpyCommand;

public class SpyModule extends org.bralevan.axochat.module.Module {

    private SpyCommand spyCommand;
    private boolean registered = false;

    public SpyModule(AxoChat plugin) {
        super(plugin, "spy");
    }

    @Override
    public void enable() {
        // No listener needed
    }

    @Override
    public void registerCommands() {
        // The flag stops later calls from creating a second SpyCommand.
        if (!this.registered) {
            this.spyCommand = new SpyCommand(plugin);
            plugin.registerCommand("spy", new org.bralevan.axochat.command.ModuleCommand(
                "spy", List.of("socialspy", "sspy"), this, spyCommand));
            this.registered = true;
        }
    }

    @Override
    public void disable() {
        // Commands stay registered
    }
}
