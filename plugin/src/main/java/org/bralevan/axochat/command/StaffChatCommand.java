/*
 * Handles the staff chat command by wrapping a single StaffChatCommandService. Besides forwarding
 * command runs, it exposes the service's sending, toggle query and player removal so other code
 * can reach them through this command object. Every call goes to the same service instance, so
 * toggle state is kept behind it.
 */
package org.bralevan.axochat.command;

import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.staff.staffchat.StaffChatCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffChatCommand implements CommandExecutor {

    private final StaffChatCommandService service;

    public StaffChatCommand(AxoChat plugin) {
        this.service = new StaffChatCommandService(plugin);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return service.execute(sender, args);
    }

    public void sendStaffMessage(Player sender, String message) {
        service.sendStaffMessage(sender, message);
    }

    /**
     * This overload takes a plain name, for callers without a Player object.
     */
    public void sendStaffMessage(String senderName, String message) {
        service.sendStaffMessage(senderName, message);
    }

    public boolean isToggled(UUID playerId) {
        return service.isToggled(playerId);
    }

    /**
     * Removing a player goes to the same service that isToggled reads.
     */
    public void removePlayer(UUID playerId) {
        service.removePlayer(playerId);
    }
}
