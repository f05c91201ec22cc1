/*
 * Adds the ignore command through registerCommands, wrapping an IgnoreCommand in a ModuleCommand
 * tied to this module; enable and disable do nothing.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.IgnoreCommand;
import org.bralevan.axochat.command.ModuleCommand;

public class IgnoreModule extends org.bralevan.axochat.module.Module {
    private IgnoreCommand ignoreCommand;
    private boolean registered = false;

    public IgnoreModule(AxoChat plugin) {
        super(plugin, "ignore");
    }

    @Override
    public void enable() {
    }

    @Override
    public void registerCommands() {
        // The registered flag makes repeated calls register the command only once.
        if (!registered) {
            ignoreCommand = new IgnoreCommand(plugin);
            plugin.registerCommand("ignore", new ModuleCommand("ignore", this, ignoreCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
    }
}
