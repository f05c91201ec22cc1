/*
 * Supplies /list, alias online, and /stafflist, alias staff, through ModuleCommand wrappers. The
 * module has no listeners, so enable and disable are empty.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ListCommand;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.StaffListCommand;

public class PlayerListModule extends org.bralevan.axochat.module.Module {
    private ListCommand listCommand;
    private StaffListCommand staffListCommand;
    /**
     * Once it is set, later registerCommands calls do nothing, which prevents both commands from
     * being registered twice. disable leaves it set.
     */
    private boolean registered = false;

    public PlayerListModule(AxoChat plugin) {
        super(plugin, "player-list");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        // Both command objects are created only here, so their fields stay null until
        // registerCommands has run.
        if (!registered) {
            listCommand = new ListCommand(plugin);
            staffListCommand = new StaffListCommand(plugin);
            
            plugin.registerCommand("list", 
                new ModuleCommand("list", Arrays.asList("online"), this, listCommand));
            plugin.registerCommand("stafflist", 
                new ModuleCommand("stafflist", Arrays.asList("staff"), this, staffListCommand));
            
            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for list commands
    }
}
