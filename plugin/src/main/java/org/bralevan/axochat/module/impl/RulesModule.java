/*
 * Registers /rules with the alias reglas for the rules module. There are no listeners, so enable
 * and disable do nothing.
 */
package org.bralevan.axochat.module.impl;

import java.util.Arrays;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.RulesCommand;

public class RulesModule extends org.bralevan.axochat.module.Module {
    private RulesCommand rulesCommand;
    /**
     * Makes sure /rules is registered at most once however often registerCommands runs. It is
     * never reset.
     */
    private boolean registered = false;

    public RulesModule(AxoChat plugin) {
        super(plugin, "rules");
    }

    @Override
    public void enable() {
        // Commands are registered in registerCommands()
    }

    @Override
    public void registerCommands() {
        if (!registered) {
            rulesCommand = new RulesCommand(plugin);
            plugin.registerCommand("rules", 
                new ModuleCommand("rules", Arrays.asList("reglas"), this, rulesCommand));
            registered = true;
        }
    }

    @Override
    public void disable() {
        // No cleanup needed for rules command
    }
}
