/*
 * Shows one configured page of server rules to a sender who has the rules permission. The page key
 * comes from the first argument and looks up a string list in config. Each line is sent as its own
 * parsed message, after a header.
 */
package org.bralevan.axochat.command;

import java.util.List;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;

public class RulesCommand implements CommandExecutor {

    private final AxoChat plugin;

    public RulesCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (!sender.hasPermission("axochat.rules")) {
            CommandMessageSupport.sendNoPermissionParsed(sender, plugin);
            return true;
        }

        // Without an argument page "1" is shown. Any other text is used directly as a config key.
        String page = args.length > 0 ? args[0] : "1";
        List<String> pageRules = plugin.getConfigManager().getConfig().getStringList("rules.pages." + page);

        // An unknown page and a page configured with an empty list both produce the not-found
        // message.
        if (pageRules.isEmpty()) {
            sender.sendMessage(MessageParser.parse(plugin,
                CommandMessageSupport.message(sender, plugin, "commands.rules.page-not-found")
                    .replace("%page%", page)));
            return true;
        }

        sender.sendMessage(MessageParser.parse(plugin,
            CommandMessageSupport.message(sender, plugin, "commands.rules.header")
                .replace("%page%", page)));

        for (String ruleLine : pageRules) {
            // Rule lines are parsed without a viewer, unlike the header, which is localized for
            // the sender.
            sender.sendMessage(MessageParser.parse(plugin, ruleLine));
        }

        return true;
    }
}
