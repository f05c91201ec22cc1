/*
 * Binds the plugin's sentinel service to the module lifecycle and registers its three commands.
 * Each enable reloads the service and then registers a listener. disable unregisters that listener
 * and drops it, so the next enable builds a new one. The commands are registered once and stay
 * registered after disable.
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.SentinelCommand;
import org.bralevan.axochat.listener.SentinelListener;
import org.bukkit.event.HandlerList;

public final class SentinelModule extends org.bralevan.axochat.module.Module {
    private SentinelListener listener;
    private boolean commandsRegistered;

    public SentinelModule(AxoChat plugin) {
        super(plugin, "sentinel");
    }

    @Override
    public void enable() {
        // The reload happens on every enable, including a re-enable after disable, and always
        // before the listener is registered.
        this.plugin.getSentinelService().reload();
        if (this.listener == null) {
            this.listener = new SentinelListener(this.plugin);
        }
        this.plugin.getServer().getPluginManager().registerEvents(this.listener, this.plugin);
    }

    @Override
    public void registerCommands() {
        if (this.commandsRegistered) {
            return;
        }

        // All three commands use the SentinelCommand class. The constructor without a mode serves
        // centinela (aliases sentinel and axosentinel). autocorrect (alias correction) and
        // socialspy (alias sspy) each pass their own Mode value.
        this.plugin.registerCommand(
                "centinela",
                new ModuleCommand("centinela", List.of("sentinel", "axosentinel"), this, new SentinelCommand(this.plugin))
        );
        this.plugin.registerCommand(
                "autocorrect",
                new ModuleCommand(
                        "autocorrect",
                        List.of("correction"),
                        this,
                        new SentinelCommand(this.plugin, SentinelCommand.Mode.AUTOCORRECT)
                )
        );
        this.plugin.registerCommand(
                "socialspy",
                new ModuleCommand(
                        "socialspy",
                        List.of("sspy"),
                        this,
                        new SentinelCommand(this.plugin, SentinelCommand.Mode.SOCIAL_SPY)
                )
        );
        this.commandsRegistered = true;
    }

    @Override
    public void disable() {
        if (this.listener != null) {
            HandlerList.unregisterAll(this.listener);
            // Clearing the field makes the null check in enable build a new listener next time
            // instead of re-registering the old one.
            this.listener = null;
        }
    }
}
