/*
 * Lists online players who hold axochat.staff or are operators. It sends a count header, then
 * either their names joined by the configured delimiter or an empty notice. All three texts come
 * from CommandMessageSupport.message and are parsed before sending.
 */
package org.bralevan.axochat.command;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class StaffListCommand implements CommandExecutor {
    private final AxoChat plugin;

    public StaffListCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("axochat.stafflist")) {
            CommandMessageSupport.sendNoPermissionParsed(sender, plugin);
            return true;
        }
        
        // Operators are included even without the staff permission.
        List<String> staffMembers = plugin.getServer().getOnlinePlayers().stream()
            .filter(player -> player.hasPermission("axochat.staff") || player.isOp())
            .map(Player::getName)
            .toList();

        // %count% is filled in before parsing: three staff online gives "3".
        sender.sendMessage(MessageParser.parse(plugin,
                CommandMessageSupport.message(sender, plugin, "commands.staff-list.header")
            .replace("%count%", String.valueOf(staffMembers.size()))));

        if (!staffMembers.isEmpty()) {
            // The configured delimiter goes between names only. With ", " and two names A and B,
            // the line is "A, B".
            sender.sendMessage(MessageParser.parse(plugin,
                String.join(CommandMessageSupport.message(sender, plugin, "commands.staff-list.delimiter"), staffMembers)));
        } else {
            sender.sendMessage(MessageParser.parse(plugin,
                    CommandMessageSupport.message(sender, plugin, "commands.staff-list.empty")));
        }
                        
        return true;
    }
}
