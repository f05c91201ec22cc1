/*
 * Lets a player pick a chat color from the palette configured under chat-colors.palette, list the
 * palette, or clear their choice. A chosen name is matched against palette keys without regard to
 * case, then its format string is read and stored through the chat manager under the player's
 * UUID; clearing stores an empty string instead. Palette entries may be plain strings or sections
 * with a format and an optional permission, and tab completion offers the lowercased palette names
 * plus the words list, clear and reset.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ChatColorCommand implements CommandExecutor, TabCompleter {
    private final AxoChat plugin;

    public ChatColorCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        Player player = CommandMessageSupport.requirePlayerSender(sender, plugin);
        if (player == null) {
            return true;
        }
        if (!player.hasPermission("axochat.chatcolor")) {
            CommandMessageSupport.sendNoPermissionMini(player, plugin);
            return true;
        }
        // No argument behaves like list, so a bare command shows the palette.
        if (args.length == 0 || args[0].equalsIgnoreCase("list")) {
            sendPalette(player);
            return true;
        }
        if (args[0].equalsIgnoreCase("clear") || args[0].equalsIgnoreCase("reset")) {
            plugin.getChatManager().setChatColor(player.getUniqueId(), "");
            CommandMessageSupport.sendMiniMessage(player, message("cleared", "<yellow>Tu color de chat fue reiniciado.</yellow>"));
            return true;
        }

        // The lowered name is used only for the lookup and the reply; the config key found below
        // keeps its own case, so an argument Red finds a key RED and reads
        // chat-colors.palette.RED.
        String colorKey = args[0].toLowerCase(Locale.ROOT);
        String configKey = findPaletteKey(colorKey);
        // A missing key and a key with no format both end in the not-found reply.
        String format = configKey == null ? null : colorFormat(configKey);
        if (format == null) {
            CommandMessageSupport.sendMiniMessage(player, message("not-found", "<red>Ese color no existe.</red>"));
            return true;
        }
        // A blank or absent permission means the color needs nothing beyond axochat.chatcolor.
        String permission = plugin.getConfigManager().getConfig().getString("chat-colors.palette." + configKey + ".permission", "");
        if (permission != null && !permission.isBlank() && !player.hasPermission(permission)) {
            CommandMessageSupport.sendNoPermissionMini(player, plugin);
            return true;
        }

        plugin.getChatManager().setChatColor(player.getUniqueId(), format);
        CommandMessageSupport.sendMiniMessage(player, message("selected", "<green>Color de chat actualizado a %color%.</green>")
                .replace("%color%", colorKey));
        return true;
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1 && sender.hasPermission("axochat.chatcolor")) {
            String prefix = args[0].toLowerCase(Locale.ROOT);
            List<String> values = new ArrayList<>(paletteNames());
            values.add("list");
            values.add("clear");
            values.add("reset");
            // Palette names are already lowercase, so a prefix match on the lowered input ignores
            // case; the sort merges the fixed words into alphabetical order.
            return values.stream().filter(value -> value.startsWith(prefix)).sorted().toList();
        }
        return List.of();
    }

    private void sendPalette(Player player) {
        List<String> names = paletteNames();
        if (names.isEmpty()) {
            CommandMessageSupport.sendMiniMessage(player, "<yellow>No hay colores configurados.</yellow>");
            return;
        }
        CommandMessageSupport.sendMiniMessage(player, message("list-header", "<gold>Colores disponibles:</gold>"));
        CommandMessageSupport.sendMiniMessage(player, "<gray>" + String.join(", ", names) + "</gray>");
    }

    /**
     * Returns the top-level palette keys lowercased and sorted, or an empty list when the palette
     * section is absent.
     */
    private List<String> paletteNames() {
        ConfigurationSection section = plugin.getConfigManager().getConfig().getConfigurationSection("chat-colors.palette");
        if (section == null) {
            return List.of();
        }
        return section.getKeys(false).stream()
                .map(value -> value.toLowerCase(Locale.ROOT))
                .sorted()
                .toList();
    }

    /**
     * Accepts both palette shapes: a key holding a string is the format itself, otherwise the
     * format is read from the key's format child, which can be null.
     */
    private String colorFormat(String color) {
        String path = "chat-colors.palette." + color;
        if (plugin.getConfigManager().getConfig().isString(path)) {
            return plugin.getConfigManager().getConfig().getString(path);
        }
        return plugin.getConfigManager().getConfig().getString(path + ".format");
    }

    /**
     * Returns the top-level palette key whose lowercased form equals the given name, or null.
     */
    private String findPaletteKey(String name) {
        ConfigurationSection section = plugin.getConfigManager().getConfig().getConfigurationSection("chat-colors.palette");
        if (section == null) {
            return null;
        }
        for (String key : section.getKeys(false)) {
            if (key.toLowerCase(Locale.ROOT).equals(name)) {
                return key;
            }
        }
        return null;
    }

    /**
     * Reads a reply from chat-colors.messages, falling back to the given text when that key is not
     * set.
     */
    private String message(String key, String fallback) {
        return plugin.getConfigManager().getConfig().getString("chat-colors.messages." + key, fallback);
    }
}
