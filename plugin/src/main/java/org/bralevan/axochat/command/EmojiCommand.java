/*
 * Lists the named emojis known to the emoji manager as paged chat output, with an optional search,
 * and lets admins reload the emoji config. Arguments are read in three shapes: a page number
 * alone, search followed by a term and page, or a bare term followed by a page. The listing
 * filters entries, clamps the page into range, then prints a header, one line per entry and a hint
 * naming the command for the next page. Tab completion mirrors these shapes and depends on the
 * same two permissions.
 */
package org.bralevan.axochat.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bralevan.axochat.service.EmojiManager;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmojiCommand implements CommandExecutor, TabCompleter {
    /**
     * Entries per page; the page math and the next-page hint both depend on it.
     */
    private static final int PAGE_SIZE = 20;
    private static final String LIST_PERMISSION = "axochat.emojis.list";
    private static final String ADMIN_PERMISSION = "axochat.emojis.admin";

    private final AxoChat plugin;

    public EmojiCommand(AxoChat plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(@NotNull CommandSender sender, @NotNull Command command, @NotNull String label, @NotNull String[] args) {
        // Reload is checked before the list permission, so an admin without the list permission
        // can still reload.
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            return reload(sender);
        }

        if (!sender.hasPermission(LIST_PERMISSION)) {
            CommandMessageSupport.sendNoPermissionParsed(sender, plugin);
            return true;
        }

        String search = null;
        int page = 1;
        if (args.length > 0) {
            if (args[0].equalsIgnoreCase("search")) {
                if (args.length > 1) {
                    search = args[1].toLowerCase(Locale.ROOT);
                }
                if (args.length > 2) {
                    page = parsePage(args[2]);
                }
            } else if (isInteger(args[0])) {
                page = parsePage(args[0]);
            } else {
                search = args[0].toLowerCase(Locale.ROOT);
                if (args.length > 1) {
                    page = parsePage(args[1]);
                }
            }
        }

        sendEmojiPage(sender, label, page, search);
        return true;
    }

    private boolean reload(CommandSender sender) {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            CommandMessageSupport.sendNoPermissionParsed(sender, plugin);
            return true;
        }
        plugin.getConfigManager().reloadEmojisConfig();
        plugin.getEmojiManager().reload();
        sender.sendMessage(MessageParser.parse(plugin, "<green>Emojis recargados correctamente.</green>"));
        return true;
    }

    private void sendEmojiPage(CommandSender sender, String label, int requestedPage, String search) {
        List<EmojiManager.EmojiEntry> entries = plugin.getEmojiManager().getNamedEmojiEntries();
        if (search != null && !search.isBlank()) {
            // The search term is lowercased, but only the code is lowered before the contains
            // check; the emoji text is compared as it is.
            entries = entries.stream()
                    .filter(entry -> entry.code().toLowerCase(Locale.ROOT).contains(search) || entry.emoji().contains(search))
                    .toList();
        }
        // Returning here when nothing matches means the paging below always has at least one
        // entry.
        if (entries.isEmpty()) {
            sender.sendMessage(MessageParser.parse(plugin, "<red>No hay emojis disponibles para mostrar.</red>"));
            return;
        }

        // Worked example: 45 entries give ceil(2.25) = 3 pages; a request for page 5 clamps to 3,
        // so fromIndex 40 and toIndex 45 show the last five entries.
        int totalPages = Math.max(1, (int) Math.ceil(entries.size() / (double) PAGE_SIZE));
        int page = Math.max(1, Math.min(requestedPage, totalPages));
        int fromIndex = (page - 1) * PAGE_SIZE;
        int toIndex = Math.min(fromIndex + PAGE_SIZE, entries.size());

        Component header = Component.text("Emojis", NamedTextColor.AQUA, TextDecoration.BOLD)
                .append(Component.text(" Pagina " + page + "/" + totalPages, NamedTextColor.GRAY));
        if (search != null && !search.isBlank()) {
            header = header.append(Component.text(" (busqueda: " + search + ")", NamedTextColor.GRAY));
        }
        sender.sendMessage(header);

        for (EmojiManager.EmojiEntry entry : entries.subList(fromIndex, toIndex)) {
            Component msg = Component.text("  :", NamedTextColor.DARK_GRAY)
                    .append(Component.text(entry.code(), NamedTextColor.AQUA))
                    .append(Component.text(": ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(entry.emoji(), NamedTextColor.WHITE));
            sender.sendMessage(msg);
        }

        if (page < totalPages) {
            // The label is the alias the sender typed, so the hint repeats it; with a search the
            // hint always uses the search form, even when the term was given bare.
            String nextCommand = search == null || search.isBlank()
                    ? "/" + label + " " + (page + 1)
                    : "/" + label + " search " + search + " " + (page + 1);
            sender.sendMessage(Component.text("Usa ", NamedTextColor.GRAY)
                    .append(Component.text(nextCommand, NamedTextColor.AQUA))
                    .append(Component.text(" para ver mas.", NamedTextColor.GRAY)));
        }
    }

    /**
     * Non-numeric input gives page 1, and zero or negative numbers are raised to 1; pages past the
     * end are clamped later in sendEmojiPage.
     */
    private int parsePage(String raw) {
        try {
            return Math.max(1, Integer.parseInt(raw));
        } catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Null or blank input is not an integer; otherwise any value Integer.parseInt accepts counts,
     * including negatives such as -2.
     */
    private boolean isInteger(String raw) {
        if (raw == null || raw.isBlank()) {
            return false;
        }
        try {
            Integer.parseInt(raw);
            return true;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    @Nullable
    @Override
    public List<String> onTabComplete(@NotNull CommandSender sender, @NotNull Command command, @NotNull String alias, @NotNull String[] args) {
        if (args.length == 1) {
            List<String> suggestions = new ArrayList<>();
            if (sender.hasPermission(ADMIN_PERMISSION)) {
                suggestions.add("reload");
            }
            if (sender.hasPermission(LIST_PERMISSION)) {
                suggestions.add("search");
                suggestions.add("1");
            }
            return filter(suggestions, args[0]);
        }
        // Second-argument completion after search lists emoji codes starting with the typed text,
        // ignoring case, capped at 50 suggestions.
        if (sender.hasPermission(LIST_PERMISSION) && args.length == 2 && args[0].equalsIgnoreCase("search")) {
            return plugin.getEmojiManager().getNamedEmojiEntries().stream()
                    .map(EmojiManager.EmojiEntry::code)
                    .filter(code -> code.toLowerCase(Locale.ROOT).startsWith(args[1].toLowerCase(Locale.ROOT)))
                    .limit(50)
                    .toList();
        }
        // Only page 1 is suggested for the third argument.
        if (sender.hasPermission(LIST_PERMISSION) && args.length == 3 && args[0].equalsIgnoreCase("search")) {
            return filter(List.of("1"), args[2]);
        }
        return List.of();
    }

    /**
     * Keeps suggestions that start with the prefix, ignoring case; a null prefix is treated as
     * empty and keeps every suggestion.
     */
    private List<String> filter(List<String> suggestions, String prefix) {
        String normalizedPrefix = prefix == null ? "" : prefix.toLowerCase(Locale.ROOT);
        return suggestions.stream()
                .filter(suggestion -> suggestion.toLowerCase(Locale.ROOT).startsWith(normalizedPrefix))
                .toList();
    }
}
