/*
 * Relays staff chat. A permitted player either sends one message given as arguments, or, with no
 * arguments, flips a per-player toggle. The console can only send. sendStaffMessage fills the
 * configured format and delivers the result to every online holder of axochat.staffchat and to the
 * console. The toggle set is kept in memory by UUID and exposed through isToggled and
 * removePlayer.
 */
package org.bralevan.axochat.command;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffChatCommand implements CommandExecutor {
    /**
     * Used when "staff-chat.format" is absent. The format may use either %player_name% or %player%
     * for the name, and either <message> or {message} for the text.
     */
    private static final String DEFAULT_FORMAT = "<color:#ff5555>[STAFF]</color> %player_name% <color:#aaaaaa>Â»</color> <color:#ffaaaa><message>";

    private final AxoChat plugin;
    /**
     * UUIDs of players who turned the toggle on. It lives only in this instance.
     */
    private final Set<UUID> toggledPlayerIds = new HashSet<>();

    public StaffChatCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("axochat.staffchat")) {
            CommandMessageSupport.sendParsedMessage(sender, plugin, "no-permission");
            return true;
        }

        if (sender instanceof Player player) {
            UUID playerId = player.getUniqueId();

            if (args.length == 0) {
                toggleStaffChat(player, playerId);
                return true;
            }

            // Sends the joined arguments right away without changing the toggle.
            sendStaffMessage(player, String.join(" ", args));
            return true;
        }

        if (args.length == 0) {
            CommandMessageSupport.sendParsedMessage(sender, plugin, "commands.staff-chat.console-usage");
            return true;
        }

        // Console messages carry the fixed sender name "Consola".
        sendStaffMessage("Consola", String.join(" ", args));
        return true;
    }

    /**
     * Runs the player's emoji parsing before delegating. Console messages skip this step.
     */
    public void sendStaffMessage(Player sender, String message) {
        sendStaffMessage(sender.getName(), plugin.getEmojiManager().parseEmojis(sender, message));
    }

    /**
     * The name is filled in before the message is inserted, so a message that itself contains
     * "%player%" stays literal.
     */
    public void sendStaffMessage(String senderName, String message) {
        String formattedMessage = plugin.getConfigManager().getConfig().getString("staff-chat.format", DEFAULT_FORMAT);
        formattedMessage = formattedMessage
            .replace("%player_name%", senderName)
            .replace("%player%", senderName);
        formattedMessage = formattedMessage
            .replace("<message>", message)
            .replace("{message}", message);

        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (onlinePlayer.hasPermission("axochat.staffchat")) {
                onlinePlayer.sendMessage(MessageParser.parse(plugin, formattedMessage));
            }
        }
        // The console always gets a copy, whatever the permissions.
        plugin.getServer().getConsoleSender().sendMessage(MessageParser.parse(plugin, formattedMessage));
    }

    public boolean isToggled(UUID playerId) {
        return toggledPlayerIds.contains(playerId);
    }

    public void removePlayer(UUID playerId) {
        toggledPlayerIds.remove(playerId);
    }

    /**
     * Flips membership and sends the enabled or disabled message to match the new state.
     */
    private void toggleStaffChat(Player player, UUID playerId) {
        if (toggledPlayerIds.contains(playerId)) {
            toggledPlayerIds.remove(playerId);
            CommandMessageSupport.sendParsedMessage(player, plugin, "commands.staff-chat.disabled");
            return;
        }

        toggledPlayerIds.add(playerId);
        CommandMessageSupport.sendParsedMessage(player, plugin, "commands.staff-chat.enabled");
    }
}
