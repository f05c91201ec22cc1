/*
 * Handles the emoji listing command and its tab completion. execute sends a reload subcommand to
 * reload. Otherwise it parses an optional search term and page number and passes them to
 * sendEmojiPage, which filters the emoji manager's named entries, clamps the page and sends a
 * header, up to twenty entry lines and a next-page hint. complete suggests subcommands, emoji
 * codes and page numbers, gated by the same two permissions. Reloading needs the admin permission,
 * while listing and searching need the list permission.
 */
package org.bralevan.axochat.feature.chat.component.emoji

import java.util.Collections
import java.util.Locale

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.NamedTextColor
import net.kyori.adventure.text.format.TextDecoration

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.service.EmojiManager
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import kotlin.jvm.JvmStatic
import kotlin.math.ceil

object EmojiCommandService {

    private const val PAGE_SIZE = 20
    private const val LIST_PERMISSION = "axochat.emojis.list"
    private const val ADMIN_PERMISSION = "axochat.emojis.admin"

    @JvmStatic
    fun execute(plugin: AxoChat, sender: CommandSender, label: String, args: Array<out String>): Boolean {
        // Reload is matched before the list permission check, so a sender with only the admin
        // permission can still reload; reload performs its own permission check.
        if (args.isNotEmpty() && args[0].equals("reload", ignoreCase = true)) {
            return reload(plugin, sender)
        }

        if (!sender.hasPermission(LIST_PERMISSION)) {
            sendNoPermissionParsed(plugin, sender)
            return true
        }

        var search: String? = null
        var page = 1

        // Accepted shapes are "search <term> [page]", "<page>" and "<term> [page]". For example
        // "search smile 2" gives term "smile" on page 2, "3" gives page 3 with no term, and
        // "heart" gives term "heart" on page 1. A bare "search" leaves the term null, so every
        // entry is listed.
        if (args.isNotEmpty()) {
            if (args[0].equals("search", ignoreCase = true)) {
                if (args.size > 1) {
                    search = args[1].lowercase(Locale.ROOT)
                }
                if (args.size > 2) {
                    page = parsePage(args[2])
                }
            } else if (isInteger(args[0])) {
                page = parsePage(args[0])
            } else {
                // A non-numeric first argument is treated as a search term
                search = args[0].lowercase(Locale.ROOT)
                if (args.size > 1) {
                    page = parsePage(args[1])
                }
            }
        }

        sendEmojiPage(plugin, sender, label, page, search)
        return true
    }

    @JvmStatic
    fun complete(plugin: AxoChat, sender: CommandSender, args: Array<out String>): List<String> {
        // The first argument gets subcommand suggestions, with "1" standing in as a sample page
        // number.
        if (args.size == 1) {
            val suggestions = ArrayList<String>()
            if (sender.hasPermission(ADMIN_PERMISSION)) {
                suggestions.add("reload")
            }
            if (sender.hasPermission(LIST_PERMISSION)) {
                suggestions.add("search")
                suggestions.add("1")
            }
            return filter(suggestions, args[0])
        }

        if (!sender.hasPermission(LIST_PERMISSION)) {
            return emptyList()
        }

        if (args.size == 2 && args[0].equals("search", ignoreCase = true)) {
            val prefix = args[1].lowercase(Locale.ROOT)
            // At most 50 codes are offered, in the manager's order, and they are matched by prefix
            // ignoring case.
            val suggestions = plugin.emojiManager.getNamedEmojiEntries()
                .asSequence()
                .map { it.code }
                .filter { it.lowercase(Locale.ROOT).startsWith(prefix) }
                .take(50)
                .toList()
            return Collections.unmodifiableList(suggestions)
        }

        if (args.size == 3 && args[0].equals("search", ignoreCase = true)) {
            return filter(listOf("1"), args[2])
        }

        return emptyList()
    }

    private fun reload(plugin: AxoChat, sender: CommandSender): Boolean {
        if (!sender.hasPermission(ADMIN_PERMISSION)) {
            sendNoPermissionParsed(plugin, sender)
            return true
        }

        plugin.configManager.reloadEmojisConfig()
        plugin.emojiManager.reload()
        Text.send(sender, MessageParser.parse(plugin, "<green>Emojis recargados correctamente.</green>"))
        return true
    }

    private fun sendEmojiPage(
        plugin: AxoChat,
        sender: CommandSender,
        label: String,
        requestedPage: Int,
        search: String?
    ) {
        // The search term is already lowercased, so codes are lowercased before comparing, while
        // the emoji text itself is matched as it is.
        var entries: List<EmojiManager.EmojiEntry> = plugin.emojiManager.getNamedEmojiEntries()
        if (!search.isNullOrBlank()) {
            entries = entries.filter { entry ->
                entry.code.lowercase(Locale.ROOT).contains(search) || entry.emoji.contains(search)
            }
        }

        if (entries.isEmpty()) {
            Text.send(sender, MessageParser.parse(plugin, "<red>No hay emojis disponibles para mostrar.</red>"))
            return
        }

        // With 45 matches, ceil(45 / 20.0) gives 3 pages. A requested page 7 clamps to 3, so
        // fromIndex is 40 and toIndex is 45, and the last five entries are shown.
        val totalPages = maxOf(1, ceil(entries.size / PAGE_SIZE.toDouble()).toInt())
        val page = requestedPage.coerceIn(1, totalPages)
        val fromIndex = (page - 1) * PAGE_SIZE
        val toIndex = minOf(fromIndex + PAGE_SIZE, entries.size)

        var header = Component.text("Emojis", NamedTextColor.AQUA, TextDecoration.BOLD)
            .append(Component.text(" Pagina $page/$totalPages", NamedTextColor.GRAY))
        if (!search.isNullOrBlank()) {
            header = header.append(Component.text(" (busqueda: $search)", NamedTextColor.GRAY))
        }
        Text.send(sender, header)

        for (entry in entries.subList(fromIndex, toIndex)) {
            Text.send(
                sender,
                Component.text("  :", NamedTextColor.DARK_GRAY)
                    .append(Component.text(entry.code, NamedTextColor.AQUA))
                    .append(Component.text(": ", NamedTextColor.DARK_GRAY))
                    .append(Component.text(entry.emoji, NamedTextColor.WHITE))
            )
        }

        // The hint repeats the sender's own label, and the search form when a term exists, so
        // typing it reproduces the same filter on the next page.
        if (page < totalPages) {
            val nextCommand = if (search.isNullOrBlank()) {
                "/$label ${page + 1}"
            } else {
                "/$label search $search ${page + 1}"
            }
            Text.send(
                sender,
                Component.text("Usa ", NamedTextColor.GRAY)
                    .append(Component.text(nextCommand, NamedTextColor.AQUA))
                    .append(Component.text(" para ver mas.", NamedTextColor.GRAY))
            )
        }
    }

    private fun parsePage(raw: String): Int {
        // Non-numeric, zero and negative input all become page 1; for example "0", "-4" and "abc"
        // each give 1.
        return raw.toIntOrNull()?.coerceAtLeast(1) ?: 1
    }

    private fun isInteger(raw: String): Boolean {
        // This decides whether the first argument is a page or a search term. A number too large
        // for Int fails toIntOrNull and is therefore treated as a search term.
        return raw.isNotBlank() && raw.toIntOrNull() != null
    }

    private fun filter(suggestions: List<String>, prefix: String?): List<String> {
        // A null prefix becomes empty, so every suggestion passes the filter.
        val normalizedPrefix = prefix?.lowercase(Locale.ROOT) ?: ""
        return Collections.unmodifiableList(
            suggestions.filter { it.lowercase(Locale.ROOT).startsWith(normalizedPrefix) }
        )
    }

    private fun sendNoPermissionParsed(plugin: AxoChat, sender: CommandSender) {
        // The message is looked up for this sender. The sender is passed to the parser as a Player
        // only when it is one, and as null otherwise, for example for the console.
        val raw = plugin.languageManager.getMessage(sender, "no-permission")!!
        Text.send(sender, MessageParser.parse(plugin, sender as? Player, raw))
    }
}
