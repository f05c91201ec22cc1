/*
 * Shows or toggles a player's personal chat filter, stored per UUID by the chat manager. With no
 * argument it reports the current state; with one it parses a loose on/off word and saves it,
 * replying with texts from the chat-filter config section or built-in fallbacks.
 */
package org.bralevan.axochat.command;

import java.util.List;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChatFilterCommand implements CommandExecutor, TabCompleter {
    private final AxoChat plugin;

    public ChatFilterCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) {
            return true;
        }
        if (!player.hasPermission("axochat.chatfilter")) {
            CommandMessageSupport.sendNoPermissionMini(player, plugin);
            return true;
        }
        if (args.length == 0) {
            boolean enabled = plugin.getChatManager().isChatFilterEnabled(player.getUniqueId());
            // The status line replaces %state% with on or off, whatever word was used to set it.
            CommandMessageSupport.sendMiniMessage(player, plugin.getConfigManager().getConfig()
                    .getString("chat-filter.status", "<gray>Filtro personal:</gray> <yellow>%state%</yellow>")
                    .replace("%state%", enabled ? "on" : "off"));
            return true;
        }

        // A boxed Boolean lets null mark an unrecognized word, which leads to the usage reply
        // without changing the stored state.
        Boolean enabled = parseBoolean(args[0]);
        if (enabled == null) {
            CommandMessageSupport.sendMiniMessage(player, "<red>Uso: /chatfilter <on|off></red>");
            return true;
        }
        // Only the first argument is read; any extra arguments are ignored.
        plugin.getChatManager().setChatFilterEnabled(player.getUniqueId(), enabled);
        CommandMessageSupport.sendMiniMessage(player, plugin.getConfigManager().getConfig()
                .getString(enabled ? "chat-filter.enabled" : "chat-filter.disabled",
                        enabled ? "<green>Filtro personal activado.</green>" : "<yellow>Filtro personal desactivado.</yellow>"));
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1 && sender.hasPermission("axochat.chatfilter")) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            // Completion offers only on and off, though parseBoolean accepts more spellings.
            return List.of("on", "off").stream()
                    .filter(value -> value.startsWith(prefix))
                    .toList();
        }
        return List.of();
    }

    /**
     * Matches lowercased input against fixed words: on, true, yes, si, sí and 1 give true; off,
     * false, no and 0 give false; anything else, and null, give null. For example YES gives true
     * and 2 gives null.
     */
    private Boolean parseBoolean(String input) {
        if (input == null) {
            return null;
        }
        return switch (input.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "si", "sí", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> null;
        };
    }
}
