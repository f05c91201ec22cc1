/*
 * Provides /list (alias online) and /stafflist through ModuleCommand wrappers that are given this
 * module. No listener is used, so enable and disable do nothing, and commands stay registered
 * after disable.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;
import java.util.Collections;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ListCommand;
import org.bralevan.axochat.command.StaffListCommand;

public class PlayerListModule extends org.bralevan.axochat.module.Module {

    private ListCommand listCommand;
    private StaffListCommand staffListCommand;
    private boolean registered = false;

    public PlayerListModule(AxoChat plugin) {
        super(plugin, "player-list");
    }

    @Override
    public void enable() {
        // No extra listener needed
    }

    @Override
    public void registerCommands() {
        // The flag keeps a second call from creating new command objects or registering the names
        // again.
        if (!this.registered) {
            this.listCommand = new ListCommand(plugin);
            this.staffListCommand = new StaffListCommand(plugin);

            plugin.registerCommand("list", new org.bralevan.axochat.command.ModuleCommand(
                "list", Arrays.asList("online"), this, listCommand));

            // stafflist gets an empty alias list rather than null.
            plugin.registerCommand("stafflist", new org.bralevan.axochat.command.ModuleCommand(
                "stafflist", Collections.emptyList(), this, staffListCommand));

            this.registered = true;
        }
    }

    @Override
    public void disable() {
        // Commands stay registered
    }
}
