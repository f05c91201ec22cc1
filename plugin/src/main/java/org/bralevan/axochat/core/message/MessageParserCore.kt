/*
 * Cleans and renders chat text for the plugin, turning legacy ampersand or section-sign codes, hex
 * colors and MiniMessage tags into Adventure components. Player input goes through sanitize first.
 * It strips MiniMessage or color syntax the player may not use, then applies the per-tag rules for
 * hover and click. parseSanitizedChatMessage then expands placeholders and emojis and picks
 * MiniMessage or legacy deserialization. parse, parseWithComponents and parseChatFormat render
 * server-side text through the same pipeline: placeholders, emojis, color translation, then
 * MiniMessage. When MiniMessage throws IllegalArgumentException, a fallback renders the text
 * through the legacy serializer with its tags stripped.
 */
package org.bralevan.axochat.core.message

import java.util.Locale
import java.util.regex.Matcher
import java.util.regex.Pattern
import me.clip.placeholderapi.PlaceholderAPI
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.entity.Player
import kotlin.jvm.JvmStatic

object MessageParserCore {

    private val MINI_MESSAGE = MiniMessage.miniMessage()
    /**
     * Tag names bound to the player and message components in parseChatFormat, and looked for
     * again in fallbackChatFormat.
     */
    private const val PLAYER_COMPONENT_PLACEHOLDER = "axochat_player"
    private const val MESSAGE_COMPONENT_PLACEHOLDER = "axochat_message"
    /**
     * Reads and writes the section-sign character, with hex colors in the repeated §x§r§r§g§g§b§b
     * form that toSectionHex produces.
     */
    private val LEGACY_SERIALIZER = LegacyComponentSerializer.builder()
        .character('§')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build()

    /**
     * The quote after show_text may be single or double, and the lazy text ends at the first quote
     * followed by '>'. Group 1 is the visible text up to the first closing hover tag.
     */
    private val STRIP_HOVER_PATTERN = Pattern.compile(
        "<hover:show_text:(?:'|\").*?(?:'|\")>(.*?)</hover>",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    /**
     * The first branch matches a whole click element whose inner text holds no further opening
     * click, and captures that text in group 1. The second branch matches a lone opening click
     * tag, which leaves group 1 null, so the tag is removed.
     */
    private val STRIP_CLICK_PATTERN = Pattern.compile(
        "<click\\b[^>]*>((?:(?!<click\\b).)*?)</click\\s*>|<click\\b[^>]*>",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    /**
     * Same shape as STRIP_CLICK_PATTERN but only for run_command clicks, with spaces allowed
     * around the colons.
     */
    private val STRIP_CLICK_RUN_COMMAND_PATTERN = Pattern.compile(
        "<click\\s*:\\s*run_command\\b[^>]*>((?:(?!<click\\b).)*?)</click\\s*>|<click\\s*:\\s*run_command\\b[^>]*>",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    /**
     * Same shape as STRIP_CLICK_PATTERN but only for open_url clicks.
     */
    private val STRIP_CLICK_OPEN_URL_PATTERN = Pattern.compile(
        "<click\\s*:\\s*open_url\\b[^>]*>((?:(?!<click\\b).)*?)</click\\s*>|<click\\s*:\\s*open_url\\b[^>]*>",
        Pattern.CASE_INSENSITIVE or Pattern.DOTALL
    )
    /**
     * Matches a complete opening tag such as <click:run_command:'/axoview 12'>. The backreference
     * forces the closing quote to match the opening one, or both to be absent. The argument may
     * not hold quotes, angle brackets or backslashes.
     */
    private val AXOVIEW_CLICK_OPEN_TAG_PATTERN = Pattern.compile(
        "<click\\s*:\\s*run_command\\s*:\\s*(['\"]?)/axoview [^'\"<>\\\\]*\\1\\s*>",
        Pattern.CASE_INSENSITIVE
    )

    /**
     * Matches &#ff8800 or §#FF8800, with the six hex digits in group 1.
     */
    private val RGB_AMP_PATTERN = Pattern.compile("(?i)[&§]#([0-9a-f]{6})")
    /**
     * Matches the repeated-character form, e.g. &x&f&f&8&8&0&0, with & and § mixable per
     * character.
     */
    private val RGB_BUNGEE_PATTERN = Pattern.compile("(?i)[&§]x(?:[&§][0-9a-f]){6}")
    /**
     * A bare #rrggbb not preceded by ':', '<' or a hex digit. This skips hex already inside a tag,
     * such as <#ff8800> or color:#ff8800, and longer hex runs.
     */
    private val RAW_HEX_PATTERN = Pattern.compile("(?i)(?<![:<0-9a-f])#([0-9a-f]{6})(?![0-9a-f])")
    /**
     * A single legacy code: a color digit 0-9/a-f, a format k-o, or r for reset, in either case.
     */
    private val LEGACY_COLOR_PATTERN = Pattern.compile("(?i)[&§]([0-9a-fk-or])")
    /**
     * Counts an opening tag whose first character is not whitespace, '/' or an angle bracket, or
     * any closing tag. So "<red>" matches but "a < b" does not.
     */
    private val MINI_MESSAGE_TAG_PATTERN = Pattern.compile("<[^<>\\s/][^<>]*>|</[^<>\\s]+>", Pattern.CASE_INSENSITIVE)

    /**
     * Keyed by lowercase code; translateColorFormatsToMiniMessage lowercases the matched
     * character, so &C and &c both become <red>.
     */
    private val LEGACY_TAGS = mapOf(
        '0' to "black",
        '1' to "dark_blue",
        '2' to "dark_green",
        '3' to "dark_aqua",
        '4' to "dark_red",
        '5' to "dark_purple",
        '6' to "gold",
        '7' to "gray",
        '8' to "dark_gray",
        '9' to "blue",
        'a' to "green",
        'b' to "aqua",
        'c' to "red",
        'd' to "light_purple",
        'e' to "yellow",
        'f' to "white",
        'k' to "obfuscated",
        'l' to "bold",
        'm' to "strikethrough",
        'n' to "underlined",
        'o' to "italic",
        'r' to "reset"
    )

    /**
     * Returns the message with every disallowed format removed, sending at most one notice per
     * stage to the player. Syntax is detected on the input before any stripping, so both
     * permission checks react to what the player typed. The security rules then act only on
     * MiniMessage syntax that survived. With those rules enabled, player must be non-null, because
     * it is dereferenced with !!.
     */
    @JvmStatic
    fun sanitize(plugin: AxoChat?, player: Player?, message: String?): String {
        var sanitized = normalizeInput(message)
        if (sanitized.isEmpty()) {
            return sanitized
        }

        val config = plugin!!.configManager.config
        val triedMiniMessage = containsMiniMessageSyntax(sanitized)
        val triedColors = containsColorSyntax(sanitized)
        var modified = false

        // Stripping all MiniMessage tags here usually leaves nothing for the security block below,
        // so that block mostly applies to players allowed to use MiniMessage.
        if (triedMiniMessage && !canUseMiniMessage(plugin, player)) {
            sanitized = stripMiniMessageTags(sanitized)
            modified = true

            if (config.getBoolean("minimessage-permissions.notify-no-permission", true)) {
                val noPermMsg = config.getString(
                    "minimessage-permissions.no-permission-message",
                    "<red>No tienes permisos para usar formatos avanzados en el chat.</red>"
                )
                Text.send(player!!, parse(plugin, player, noPermMsg))
            }
        }

        // Runs after the MiniMessage step on the already-reduced text. A bare #ff8800 counts as
        // color syntax and, for a player without color permission, is rendered as a color and
        // dropped from the plain output.
        if (triedColors && !canUseColors(plugin, player)) {
            sanitized = stripLegacyFormatting(sanitized)
            modified = true

            if (config.getBoolean("chat.notify-color-no-permission", false)) {
                val noPermMsg = config.getString(
                    "chat.color-no-permission-message",
                    "<red>No tienes permisos para usar colores en el chat.</red>"
                )
                Text.send(player!!, parse(plugin, player, noPermMsg))
            }
        }

        if (config.getBoolean("minimessage-security.enabled", true) && containsMiniMessageSyntax(sanitized)) {
            // Reset so that the blocked-tag notice reflects only what the security rules removed;
            // the permission strips above send their own notices.
            modified = false
            val notify = config.getBoolean("minimessage-security.notify-blocked", true)
            val log = config.getBoolean("minimessage-security.log-blocked-tags", true)
            val notificationMessage = config.getString(
                "minimessage-security.blocked-tag-message",
                "<red>No tienes permisos para usar ciertos formatos avanzados en tu mensaje.</red>"
            )

            // Both conditions are needed: the config must allow hover, and the player must hold
            // the configured permission.
            val hoverAllowed = config.getBoolean("minimessage-security.rules.hover.allow", true) &&
                player!!.hasPermission(
                    config.getString(
                        "minimessage-security.rules.hover.permission",
                        "axochat.minimessage.hover"
                    )!!
                )

            if (!hoverAllowed && STRIP_HOVER_PATTERN.matcher(sanitized).find()) {
                sanitized = stripUnauthorizedHover(sanitized)
                if (log) {
                    plugin.logger.info("[MiniMessage] El jugador ${player!!.name} ha intentado usar una etiqueta <hover> sin permiso.")
                }
                modified = true
            }

            // Without the base click permission, every click tag is removed except /axoview
            // run_command clicks. Only with it are run_command and open_url judged separately.
            val clickBasePermission = config.getString(
                "minimessage-security.rules.click_base.permission",
                "axochat.minimessage.click"
            )!!
            if (!player!!.hasPermission(clickBasePermission)) {
                if (STRIP_CLICK_PATTERN.matcher(sanitized).find()) {
                    sanitized = stripUnauthorizedClick(sanitized)
                    if (log) {
                        plugin.logger.info("[MiniMessage] El jugador ${player.name} ha intentado usar una etiqueta <click> sin el permiso base.")
                    }
                    modified = true
                }
            } else {
                // Defaults to not allowed, unlike hover and open_url, so run_command needs an
                // explicit config setting.
                val runCmdAllowed = config.getBoolean("minimessage-security.rules.run_command.allow", false) &&
                    player.hasPermission(
                        config.getString(
                            "minimessage-security.rules.run_command.permission",
                            "axochat.minimessage.run_command"
                        )!!
                    )

                if (!runCmdAllowed && STRIP_CLICK_RUN_COMMAND_PATTERN.matcher(sanitized).find()) {
                    sanitized = stripUnauthorizedRunCommand(sanitized)
                    if (log) {
                        plugin.logger.info("[MiniMessage] El jugador ${player.name} ha intentado usar <click:run_command> sin permiso.")
                    }
                    modified = true
                }

                val openUrlAllowed = config.getBoolean("minimessage-security.rules.open_url.allow", true) &&
                    player.hasPermission(
                        config.getString(
                            "minimessage-security.rules.open_url.permission",
                            "axochat.minimessage.open_url"
                        )!!
                    )

                if (!openUrlAllowed && STRIP_CLICK_OPEN_URL_PATTERN.matcher(sanitized).find()) {
                    // Unlike the other click strips, this one keeps no /axoview exception.
                    sanitized = stripRichTag(STRIP_CLICK_OPEN_URL_PATTERN, sanitized)
                    if (log) {
                        plugin.logger.info("[MiniMessage] El jugador ${player.name} ha intentado usar <click:open_url> sin permiso.")
                    }
                    modified = true
                }
            }

            if (modified) {
                if (notify) Text.send(player, parse(plugin, player, notificationMessage))
            }
        }
        return sanitized
    }

    // Hover tags carrying plugin-generated content ("ID: ", "capturado", "/axoview") are kept intact.
    private fun stripUnauthorizedHover(input: String): String {
        val matcher = STRIP_HOVER_PATTERN.matcher(input)
        val sb = StringBuffer()
        while (matcher.find()) {
            val fullMatch = matcher.group(0)
            if (fullMatch != null && (
                    fullMatch.contains("ID: ") ||
                        fullMatch.contains("capturado") ||
                        fullMatch.contains("/axoview")
                    )
            ) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(fullMatch))
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) ?: ""))
            }
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    /**
     * Checks only the opening tag, up to the first '>'. The match must cover that tag entirely, so
     * extra text inside it fails the check.
     */
    private fun isAxoviewClick(fullMatch: String?): Boolean {
        if (fullMatch == null) return false
        val end = fullMatch.indexOf('>')
        if (end < 0) return false
        return AXOVIEW_CLICK_OPEN_TAG_PATTERN.matcher(fullMatch.substring(0, end + 1)).matches()
    }

    /**
     * <click:open_url:'x'>go</click> becomes "go", while an /axoview run_command element is copied
     * unchanged.
     */
    private fun stripUnauthorizedClick(input: String): String {
        val matcher = STRIP_CLICK_PATTERN.matcher(input)
        val sb = StringBuffer()
        while (matcher.find()) {
            val fullMatch = matcher.group(0)
            if (fullMatch != null && isAxoviewClick(fullMatch)) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(fullMatch))
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) ?: ""))
            }
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    private fun stripUnauthorizedRunCommand(input: String): String {
        val matcher = STRIP_CLICK_RUN_COMMAND_PATTERN.matcher(input)
        val sb = StringBuffer()
        while (matcher.find()) {
            val fullMatch = matcher.group(0)
            if (fullMatch != null && isAxoviewClick(fullMatch)) {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(fullMatch))
            } else {
                matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) ?: ""))
            }
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    /**
     * Replaces each match with its group 1, or with nothing for a lone opening tag.
     */
    private fun stripRichTag(pattern: Pattern, input: String): String {
        val matcher = pattern.matcher(input)
        val sb = StringBuffer()
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(matcher.group(1) ?: ""))
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    @JvmStatic
    fun parse(plugin: AxoChat?, player: Player?, message: String?): Component {
        if (message == null) {
            return Component.empty()
        }

        // No sanitizing happens here, so any tag in message is honoured; this is for server-side
        // text.
        return parseNormalized(plugin!!, player, normalizeInput(message), TagResolver.empty())
    }

    private fun parseNormalized(plugin: AxoChat, player: Player?, normalized: String, resolver: TagResolver): Component {
        // Placeholders are expanded before color translation, so color codes inside placeholder
        // values are still turned into formatting. PlaceholderAPI runs only with a player and with
        // the integration enabled.
        var parsed = plugin.chatPlaceholderService.apply(player, normalized)
        if (plugin.isPlaceholderAPIEnabled && player != null) {
            parsed = PlaceholderAPI.setPlaceholders(player, parsed)
        }
        if (player != null) {
            parsed = parsed.replace("%player_name%", player.name)
            parsed = parsed.replace("%player%", player.name)
        }

        parsed = plugin.emojiManager.translate(parsed)
        return deserializeMiniMessage(plugin, translateColorFormatsToMiniMessage(parsed), resolver)
    }

    @JvmStatic
    fun parse(plugin: AxoChat?, message: String?): Component {
        return parse(plugin, null, message)
    }

    /**
     * Like parse, but each key of components (e.g. "%item_name%") is put in as that component, so
     * its own text is never read as markup.
     */
    @JvmStatic
    fun parseWithComponents(plugin: AxoChat?, player: Player?, message: String?, components: Map<String, Component?>?): Component {
        if (message == null) {
            return Component.empty()
        }

        var parsed = normalizeInput(message)
        val resolvers = ArrayList<TagResolver>()
        // Each key becomes a numbered tag before any placeholder or color step, so the component's
        // text never passes through them. For {"%item_name%": c}, "You got %item_name%" becomes
        // "You got <axochat_component_0>". Every occurrence is replaced, in map iteration order,
        // and a null component renders as empty.
        components?.entries?.forEachIndexed { index, (key, component) ->
            val tag = "axochat_component_$index"
            parsed = parsed.replace(key, "<$tag>")
            resolvers.add(Placeholder.component(tag, component ?: Component.empty()))
        }
        return parseNormalized(plugin!!, player, parsed, TagResolver.resolver(resolvers))
    }

    @JvmStatic
    fun parseChatFormat(
        plugin: AxoChat?,
        player: Player?,
        format: String?,
        playerNameComponent: Component?,
        messageComponent: Component?
    ): Component {
        if (format == null) {
            return Component.empty()
        }

        // All name aliases map to one tag and all message aliases to another. Head placeholders
        // are removed outright.
        var parsed = normalizeInput(format)
            .replace("%player_displayname%", "<$PLAYER_COMPONENT_PLACEHOLDER>")
            .replace("%player_name%", "<$PLAYER_COMPONENT_PLACEHOLDER>")
            .replace("%player%", "<$PLAYER_COMPONENT_PLACEHOLDER>")
            .replace("{player_name}", "<$PLAYER_COMPONENT_PLACEHOLDER>")
            .replace("{player}", "<$PLAYER_COMPONENT_PLACEHOLDER>")
            .replace("{message}", "<$MESSAGE_COMPONENT_PLACEHOLDER>")
            .replace("<message>", "<$MESSAGE_COMPONENT_PLACEHOLDER>")
            .replace("%message%", "<$MESSAGE_COMPONENT_PLACEHOLDER>")
            .replace("%head%", "")
            .replace("%player_head%", "")

        parsed = plugin!!.chatPlaceholderService.apply(player, parsed)
        if (plugin.isPlaceholderAPIEnabled && player != null) {
            parsed = PlaceholderAPI.setPlaceholders(player, parsed)
        }

        parsed = plugin.emojiManager.translate(parsed)
        val miniMessage = translateColorFormatsToMiniMessage(parsed)
        val playerComponent = playerNameComponent ?: Component.empty()
        val messageComponentOrEmpty = messageComponent ?: Component.empty()

        val resolver = TagResolver.resolver(
            Placeholder.component(PLAYER_COMPONENT_PLACEHOLDER, playerComponent),
            Placeholder.component(MESSAGE_COMPONENT_PLACEHOLDER, messageComponentOrEmpty)
        )

        // The tags are bound by the resolver rather than written as text, so the player's name and
        // message cannot change the format's markup.
        return try {
            MINI_MESSAGE.deserialize(miniMessage, resolver)
        } catch (ex: IllegalArgumentException) {
            plugin.logger.warning(
                "No se ha podido interpretar un formato MiniMessage de chat, se enviara como texto compatible: " + ex.message
            )
            fallbackChatFormat(miniMessage, playerNameComponent, messageComponent)
        }
    }

    @JvmStatic
    fun parseSanitizedChatMessage(plugin: AxoChat?, player: Player?, message: String?): Component {
        if (message == null) {
            return Component.empty()
        }

        // Expects text already passed through sanitize; parseChatMessage is the entry point that
        // does both. Emojis go through parseEmojis with the player here, not translate.
        var parsed = plugin!!.chatPlaceholderService.apply(player, message)
        parsed = plugin.emojiManager.parseEmojis(player, parsed)
        // Without MiniMessage-looking tags the legacy path is used. "a < b" keeps its angle
        // bracket as text, and & codes become section codes.
        if (containsMiniMessageSyntax(parsed)) {
            return deserializeMiniMessage(plugin, translateColorFormatsToMiniMessage(parsed))
        }

        return LEGACY_SERIALIZER.deserialize(translateColorFormatsToLegacySection(parsed))
    }

    @JvmStatic
    fun parseChatMessage(plugin: AxoChat?, player: Player?, message: String?): Component {
        if (message == null) {
            return Component.empty()
        }

        val sanitized = sanitize(plugin, player, message)
        return parseSanitizedChatMessage(plugin, player, sanitized)
    }

    private fun fallbackChatFormat(
        message: String,
        playerNameComponent: Component?,
        messageComponent: Component?
    ): Component {
        val playerPlaceholder = "axochat_player_fallback"
        val messagePlaceholder = "axochat_message_fallback"
        // The tags, self-closing forms included, are turned into plain words first so that
        // stripMiniMessageTags keeps them. replaceText then swaps each word for its component.
        val fallback = normalizeInput(message)
            .replace("<$PLAYER_COMPONENT_PLACEHOLDER>", playerPlaceholder)
            .replace("<$PLAYER_COMPONENT_PLACEHOLDER/>", playerPlaceholder)
            .replace("<$MESSAGE_COMPONENT_PLACEHOLDER>", messagePlaceholder)
            .replace("<$MESSAGE_COMPONENT_PLACEHOLDER/>", messagePlaceholder)

        return LEGACY_SERIALIZER.deserialize(translateColorFormatsToLegacySection(stripMiniMessageTags(fallback)))
            .replaceText { builder ->
                builder.matchLiteral(playerPlaceholder).replacement(playerNameComponent ?: Component.empty())
            }
            .replaceText { builder ->
                builder.matchLiteral(messagePlaceholder).replacement(messageComponent ?: Component.empty())
            }
    }

    /**
     * Only IllegalArgumentException is caught. The fallback removes MiniMessage tags and renders
     * what remains through the legacy serializer, so the text still reaches the player.
     */
    private fun deserializeMiniMessage(plugin: AxoChat, message: String, resolver: TagResolver = TagResolver.empty()): Component {
        return try {
            MINI_MESSAGE.deserialize(message, resolver)
        } catch (ex: IllegalArgumentException) {
            plugin.logger.warning(
                "No se ha podido interpretar un formato MiniMessage, se enviará como texto compatible: " + ex.message
            )
            LEGACY_SERIALIZER.deserialize(translateColorFormatsToLegacySection(stripMiniMessageTags(message)))
        }
    }

    /**
     * Order matters. The repeated form must go first, or the legacy step would turn each &f of
     * &x&f&f... into its own tag. &# must precede bare hex, or the '&' would be left over. Once
     * converted, <#ff8800> is skipped by the bare-hex pattern because of its lookbehind. Example:
     * "&x&f&f&8&8&0&0Hi &lyo" gives "<#ff8800>Hi <bold>yo".
     */
    private fun translateColorFormatsToMiniMessage(input: String): String {
        var translated = normalizeInput(input)
        translated = RGB_BUNGEE_PATTERN.matcher(translated).replaceAll { match ->
            val raw = match.group()
            val hex = StringBuilder()
            // Only hex digits are kept, so 'x', '&' and '§' are dropped: &x&f&f&8&8&0&0 leaves
            // "ff8800".
            for (current in raw) {
                if (Character.digit(current, 16) != -1) {
                    hex.append(current)
                }
            }
            if (hex.length == 6) "<#$hex>" else raw
        }
        translated = RGB_AMP_PATTERN.matcher(translated).replaceAll { match ->
            "<#" + match.group(1) + ">"
        }
        translated = RAW_HEX_PATTERN.matcher(translated).replaceAll { match ->
            "<#" + match.group(1) + ">"
        }
        return LEGACY_COLOR_PATTERN.matcher(translated).replaceAll { match ->
            val code = match.group(1).lowercase().first()
            val tag = LEGACY_TAGS[code]
            when {
                tag == null -> match.group()
                tag == "reset" -> "<reset>"
                else -> "<$tag>"
            }
        }
    }

    /**
     * Same order as the MiniMessage translation, but the output is section codes. &#ff8800 and
     * #ff8800 both become §x§f§f§8§8§0§0, and &c becomes §c.
     */
    private fun translateColorFormatsToLegacySection(input: String): String {
        var translated = normalizeInput(input)
        translated = RGB_BUNGEE_PATTERN.matcher(translated).replaceAll { match ->
            match.group().replace('&', '§')
        }
        translated = RGB_AMP_PATTERN.matcher(translated).replaceAll { match ->
            toSectionHex(match.group(1))
        }
        translated = RAW_HEX_PATTERN.matcher(translated).replaceAll { match ->
            toSectionHex(match.group(1))
        }
        return LEGACY_COLOR_PATTERN.matcher(translated).replaceAll { match ->
            "§" + match.group(1)
        }
    }

    private fun stripMiniMessageTags(input: String): String {
        return MINI_MESSAGE.stripTags(normalizeInput(input))
    }

    /**
     * Renders the text as legacy-formatted and then takes its plain text, so every legacy code and
     * hex color vanishes while the words stay.
     */
    private fun stripLegacyFormatting(input: String): String {
        return PlainTextComponentSerializer.plainText()
            .serialize(LEGACY_SERIALIZER.deserialize(translateColorFormatsToLegacySection(input)))
    }

    private fun containsMiniMessageSyntax(input: String): Boolean {
        return MINI_MESSAGE_TAG_PATTERN.matcher(normalizeInput(input)).find()
    }

    private fun containsColorSyntax(input: String): Boolean {
        val normalized = normalizeInput(input)
        return RGB_BUNGEE_PATTERN.matcher(normalized).find() ||
            RGB_AMP_PATTERN.matcher(normalized).find() ||
            RAW_HEX_PATTERN.matcher(normalized).find() ||
            LEGACY_COLOR_PATTERN.matcher(normalized).find()
    }

    private fun canUseMiniMessage(plugin: AxoChat, player: Player?): Boolean {
        val config = plugin.configManager.config
        if (!config.getBoolean("chat.allow-minimessage", true)) {
            return false
        }

        // With the require flag unset, it falls back to minimessage-permissions.enabled, which
        // defaults to true, so a permission is required unless a setting turns it off.
        if (!config.getBoolean("chat.require-minimessage-permission", config.getBoolean("minimessage-permissions.enabled", true))) {
            return true
        }

        return player!!.hasPermission(config.getString("chat.minimessage-permission", "axochat.minimessage")!!)
    }

    private fun canUseColors(plugin: AxoChat, player: Player?): Boolean {
        val config = plugin.configManager.config
        if (!config.getBoolean("chat.allow-colors", true)) {
            return false
        }

        if (!config.getBoolean("chat.require-color-permission", true)) {
            return true
        }

        return player!!.hasPermission(config.getString("chat.color-permission", "axochat.color")!!)
    }

    /**
     * "ff8800" becomes "§x§f§f§8§8§0§0", the form LEGACY_SERIALIZER is built for.
     */
    private fun toSectionHex(hex: String): String {
        val builder = StringBuilder("§x")
        for (digit in hex) {
            builder.append('§').append(digit)
        }
        return builder.toString()
    }

    // Repairs section signs mangled by a wrong (UTF-8 read as Latin-1) encoding.
    private fun normalizeInput(input: String?): String {
        if (input == null) return ""
        // The longer sequence is replaced first because the shorter one is its tail. In the other
        // order the longer one would leave a stray prefix before the section sign.
        return input.replace("\u00c3\u201a\u00c2\u00a7", "§").replace("\u00c2\u00a7", "§")
    }
}
