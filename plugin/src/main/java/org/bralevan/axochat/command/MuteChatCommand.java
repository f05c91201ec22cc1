/*
 * Binds a Bukkit command to the chat mute toggle, passing only the plugin and the sender.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.moderation.chatadmin.ChatAdminCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Ignores all arguments; ChatAdminCommandService.toggleChatMute flips the mute state.
 */
public class MuteChatCommand implements CommandExecutor {

    private final AxoChat plugin;

    public MuteChatCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The returned boolean goes back to Bukkit unchanged; false would make Bukkit print the
        // command's usage.
        return ChatAdminCommandService.toggleChatMute(plugin, sender);
    }
}
