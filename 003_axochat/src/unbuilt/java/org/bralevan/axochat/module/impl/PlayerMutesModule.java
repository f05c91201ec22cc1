/*
 * Registers the player mute commands as one module that has no listeners: /mute (alias tempmute),
 * /shadowmute (alias smute), /unmute and /muteinfo (alias muted).
 */
package org.bralevan.axochat.module.impl;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.command.ModuleCommand;
import org.bralevan.axochat.command.MuteInfoCommand;
import org.bralevan.axochat.command.PlayerMuteCommand;
import org.bralevan.axochat.command.PlayerUnmuteCommand;

public final class PlayerMutesModule extends org.bralevan.axochat.module.Module {
    /**
     * Set only after all four registrations, so later calls return early. disable never clears it.
     */
    private boolean commandsRegistered;

    public PlayerMutesModule(final AxoChat plugin) {
        super(plugin, "player-mutes");
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }

    @Override
    public void registerCommands() {
        if (this.commandsRegistered) {
            return;
        }

        this.plugin.registerCommand(
                "mute",
                new ModuleCommand("mute", List.of("tempmute"), this, new PlayerMuteCommand(this.plugin))
        );
        // shadowmute gets its own instance of the same PlayerMuteCommand class as mute. This
        // module passes nothing else that tells the two apart.
        this.plugin.registerCommand(
                "shadowmute",
                new ModuleCommand("shadowmute", List.of("smute"), this, new PlayerMuteCommand(this.plugin))
        );
        // unmute uses the ModuleCommand constructor that takes no alias list.
        this.plugin.registerCommand(
                "unmute",
                new ModuleCommand("unmute", this, new PlayerUnmuteCommand(this.plugin))
        );
        this.plugin.registerCommand(
                "muteinfo",
                new ModuleCommand("muteinfo", List.of("muted"), this, new MuteInfoCommand(this.plugin))
        );
        this.commandsRegistered = true;
    }
}
