/*
 * Lets a sender with axochat.recall retract a message through the recall service, passing the
 * first argument as the target or an empty string when none is given, and turns the service's
 * result into a reply.
 */
package org.bralevan.axochat.command;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.service.ChatRecallService;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.jetbrains.annotations.NotNull;

public final class ChatRecallCommand implements CommandExecutor {
    private final AxoChat plugin;

    public ChatRecallCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        if (!sender.hasPermission("axochat.recall")) {
            CommandMessageSupport.sendParsedMessage(sender, plugin, "no-permission");
            return true;
        }

        // The service receives the sender itself, so it can run its own permission check; its
        // NO_PERMISSION result reuses the same parsed no-permission reply as the check above.
        ChatRecallService.RecallResult result = plugin.getChatRecallService().recall(sender, args.length > 0 ? args[0] : "");
        switch (result) {
            case OK -> CommandMessageSupport.sendMiniMessage(sender, plugin.getConfigManager().getConfig()
                    .getString("message-recall.messages.success", "<green>Mensaje retirado.</green>"));
            case NO_PERMISSION -> CommandMessageSupport.sendParsedMessage(sender, plugin, "no-permission");
            case NOT_FOUND -> CommandMessageSupport.sendMiniMessage(sender, plugin.getConfigManager().getConfig()
                    .getString("message-recall.messages.not-found", "<red>No encontre un mensaje vigente para retirar.</red>"));
            // Any other result sends no reply.
            default -> {
            }
        }
        return true;
    }
}
