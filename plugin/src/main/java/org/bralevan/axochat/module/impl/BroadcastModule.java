/*
 * Registers the broadcast command with the alias "bc" at most once. Enabling and disabling leave
 * it registered. The command instance is kept in a field for as long as the module lives.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.BroadcastCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.module.Module;

public class BroadcastModule extends Module {

    private BroadcastCommand broadcastCommand;
    /**
     * Guards registerCommands, so repeated calls keep the first BroadcastCommand and do not
     * register the name again.
     */
    private boolean registered = false;

    public BroadcastModule(final AxoChat plugin) {
        super(plugin, "broadcast");
    }

    @Override
    public void enable() {
        // El comando se registra en registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!this.registered) {
            this.broadcastCommand = new BroadcastCommand(this.plugin);
            // The ModuleCommand wrapper receives this module along with the command, so the
            // wrapper ties each command call to the module.
            this.plugin.registerCommand("broadcast", new ModuleCommand("broadcast", Arrays.asList("bc"), this, this.broadcastCommand));
            this.registered = true;
        }
    }

    @Override
    public void disable() {
    }
}
