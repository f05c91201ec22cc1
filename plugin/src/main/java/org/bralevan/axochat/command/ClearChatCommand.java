/*
 * Connects a Bukkit command to the chat-clearing routine, forwarding only the plugin and the
 * sender.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.feature.moderation.chatadmin.ChatAdminCommandService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

/**
 * Ignores all arguments; ChatAdminCommandService.clearChat decides everything.
 */
public class ClearChatCommand implements CommandExecutor {

    /**
     * The plugin instance kept from construction and passed to every clearChat call.
     */
    private final AxoChat plugin;

    public ClearChatCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // The returned boolean goes straight back to Bukkit, where false makes it show the
        // command's configured usage.
        return ChatAdminCommandService.clearChat(plugin, sender);
    }
}
