/*
 * Holds the reaction definitions read from config and decides which reaction a token or chat
 * message refers to. reload must run before any lookup: it reads display and chat-button settings,
 * then clears and rebuilds two insertion-ordered maps, one by lowercase key and one by lowercase
 * trigger, which every lookup shares. Each reaction gets triggers from its key, ":key:", its
 * icon's plain text and a configured list, and a trigger claimed twice keeps the later definition.
 * When no trigger matches, lookups fall back to the plugin's emoji manager, and
 * appendReactionControls renders one clickable "/react <key>" icon per definition in map order.
 */
package org.bralevan.axochat.feature.chat.component.reaction

import java.util.Collections
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.reaction.ReactionDefinition
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration

class ReactionCatalog(
    private val plugin: AxoChat
) {
    private companion object {
        /**
         * clampHeight keeps heights between these limits; DEFAULT_HEIGHT applies when neither
         * height path is set.
         */
        const val MIN_HEIGHT = 1.8
        const val MAX_HEIGHT = 2.8
        const val DEFAULT_HEIGHT = 2.2
        val MINI_MESSAGE: MiniMessage = MiniMessage.miniMessage()
        val PLAIN_TEXT: PlainTextComponentSerializer = PlainTextComponentSerializer.plainText()
    }

    /**
     * Keyed by lowercase reaction key in config order, which is also the order of the chat
     * buttons.
     */
    private val reactionsByKey = LinkedHashMap<String, ReactionDefinition>()
    /**
     * A trigger shared by two reactions maps to whichever was registered last.
     */
    private val reactionsByTrigger = LinkedHashMap<String, ReactionDefinition>()

    private var configuredEnabled: Boolean = false
    private var height: Double = DEFAULT_HEIGHT
    private var debugEnabled: Boolean = false
    private var displayMode: String = "TEXT_DISPLAY"

    private var chatButtonsEnabled: Boolean = false
    private var chatButtonsPrefix: String? = ""
    private var chatButtonsSuffix: String? = ""
    private var chatButtonsSeparator: String? = ""
    private var chatButtonsHover: List<String> = emptyList()

    fun reload(config: FileConfiguration) {
        configuredEnabled = config.getBoolean("chat-reactions.enabled", true)
        // display-height is read first, then reactions.height, then DEFAULT_HEIGHT; clampHeight
        // logs through debug, which still sees the previous debugEnabled because that field is set
        // on the next line.
        height = clampHeight(config.getDouble("chat-reactions.display-height", config.getDouble("reactions.height", DEFAULT_HEIGHT)))
        debugEnabled = config.getBoolean("debug.emojis", false)
        // Uppercased so that "armor_stand" in config still matches isArmorStandMode.
        displayMode = config.getString("chat-reactions.display-mode", "TEXT_DISPLAY")!!.uppercase(Locale.ROOT)

        chatButtonsEnabled = config.getBoolean("chat-reactions.chat-buttons.enabled", true)
        chatButtonsPrefix = config.getString("chat-reactions.chat-buttons.prefix", " <dark_gray>[</dark_gray>")
        chatButtonsSuffix = config.getString("chat-reactions.chat-buttons.suffix", "<dark_gray>]</dark_gray>")
        chatButtonsSeparator = config.getString("chat-reactions.chat-buttons.separator", " ")
        chatButtonsHover = config.getStringList("chat-reactions.chat-buttons.hover")

        // Both maps are emptied so reactions removed from config stop matching after a reload.
        reactionsByKey.clear()
        reactionsByTrigger.clear()
        loadReactionDefinitions(config.getConfigurationSection("chat-reactions.reactions"))
    }

    fun isConfiguredEnabled(): Boolean = configuredEnabled

    fun isDebugEnabled(): Boolean = debugEnabled

    fun isArmorStandMode(): Boolean = displayMode == "ARMOR_STAND"

    fun getReactionKeys(): Collection<String> {
        return Collections.unmodifiableCollection(reactionsByKey.keys)
    }

    fun getReactionDefinitionCount(): Int = reactionsByKey.size

    /**
     * Builds prefix, icons joined by the separator, then suffix; with reactions "like" and "fire"
     * that is prefix + like icon + separator + fire icon + suffix, where each icon runs "/react
     * <key>" on click.
     */
    fun appendReactionControls(base: Component, messageId: String?, active: Boolean): Component {
        if (!active || !chatButtonsEnabled || reactionsByKey.isEmpty()) {
            return base
        }

        var controls = MessageParser.parse(plugin, chatButtonsPrefix)
        var first = true
        for (definition in reactionsByKey.values) {
            if (!first) {
                controls = controls.append(MessageParser.parse(plugin, chatButtonsSeparator))
            }

            val icon = MessageParser.parse(plugin, definition.chatIcon)
                .hoverEvent(HoverEvent.showText(buildButtonHover(definition, messageId)))
                .clickEvent(ClickEvent.runCommand("/react ${definition.key}"))

            controls = controls.append(icon)
            first = false
        }

        controls = controls.append(MessageParser.parse(plugin, chatButtonsSuffix))
        return base.append(controls)
    }

    fun resolveReactionDefinition(token: String?): ReactionDefinition? {
        if (token.isNullOrBlank()) {
            return null
        }

        // The key is tried before triggers, so "LIKE" finds key "like" and ":like:" finds the
        // trigger.
        val normalizedToken = token.lowercase(Locale.ROOT)
        reactionsByKey[normalizedToken]?.let { return it }
        reactionsByTrigger[normalizedToken]?.let { return it }

        // The emoji manager gets the token in its original case, and its answer is looked up only
        // among triggers.
        val emojiToken = plugin.emojiManager.resolveReactionToken(token)
        if (emojiToken.isNullOrBlank()) {
            return null
        }

        return reactionsByTrigger[emojiToken.lowercase(Locale.ROOT)]
    }

    fun findReactionInMessage(rawMessage: String?): ReactionDefinition? {
        if (rawMessage.isNullOrBlank()) {
            return null
        }

        val normalizedMessage = rawMessage.lowercase(Locale.ROOT)
        var bestMatch: ReactionDefinition? = null
        var earliestIndex = Int.MAX_VALUE

        // The trigger that appears earliest in the message wins.
        for ((trigger, definition) in reactionsByTrigger) {
            // indexOf gives -1 for an absent trigger, which the range rejects; the strict bound
            // lets an earlier-registered trigger keep a tie, and in "wow lol" the trigger "wow" at
            // 0 beats "lol" at 4.
            val index = normalizedMessage.indexOf(trigger)
            if (index in 0 until earliestIndex) {
                earliestIndex = index
                bestMatch = definition
            }
        }

        if (bestMatch != null) {
            return bestMatch
        }

        // Reached only when no trigger text occurs in the message; the first emoji found is
        // matched by its character against the triggers.
        val firstEmoji = plugin.emojiManager.findFirstMatch(rawMessage)
        if (!firstEmoji.isPresent) {
            return null
        }
        return reactionsByTrigger[firstEmoji.get().emoji.lowercase(Locale.ROOT)]
    }

    /**
     * Renders MiniMessage to plain text, so "<red>x</red>" becomes "x"; the trim also strips
     * control characters at or below space.
     */
    fun extractPlainIcon(chatIcon: String?): String {
        if (chatIcon.isNullOrBlank()) {
            return ""
        }

        return PLAIN_TEXT.serialize(MINI_MESSAGE.deserialize(chatIcon)).trim { it <= ' ' }
    }

    /**
     * For example 3.5 becomes 2.8, 1.5 becomes 1.8 and 2.0 is returned unchanged without a log
     * line.
     */
    fun clampHeight(configuredHeight: Double): Double {
        val clamped = max(MIN_HEIGHT, min(MAX_HEIGHT, configuredHeight))
        if (configuredHeight != clamped) {
            debug("Altura de reaccion ajustada automaticamente de $configuredHeight a $clamped.")
        }
        return clamped
    }

    private fun loadReactionDefinitions(section: ConfigurationSection?) {
        // Without the section the catalog stays empty and appendReactionControls returns messages
        // unchanged.
        if (section == null) {
            plugin.logger.warning("[AxoChat Reactions] Falta la seccion chat-reactions.reactions en config.yml.")
            return
        }

        for (rawKey in section.getKeys(false)) {
            // Keys differing only in case collapse to one entry, and the later one overwrites the
            // earlier.
            val key = rawKey.lowercase(Locale.ROOT)
            val reactionSection = section.getConfigurationSection(rawKey)
            if (reactionSection == null) {
                plugin.logger.warning("[AxoChat Reactions] La reaccion '$rawKey' no es una seccion valida.")
                continue
            }

            // The icon defaults to ":key:", which the default "/react" buttons then show as text.
            val chatIcon = reactionSection.getString("chat-icon", ":$key:")
            // offset-y defaults to the clamped height, but an explicit offset-y is used without
            // clamping; duration defaults to 40 ticks.
            val definition = ReactionDefinition(
                key,
                reactionSection.getString("display-name", key),
                chatIcon,
                reactionSection.getString("permission", "axochat.reaction.$key"),
                reactionSection.getString("texture-url", ""),
                reactionSection.getString("particle", ""),
                reactionSection.getString("sound", ""),
                reactionSection.getDouble("scale", 1.0),
                reactionSection.getDouble("offset-y", height),
                reactionSection.getLong("duration-ticks", 40L),
                reactionSection.getInt("animation-in-ticks", 0),
                reactionSection.getInt("animation-out-ticks", 0),
                reactionSection.getString("animation-style", "NONE")
            )

            reactionsByKey[key] = definition
            registerTrigger(key, definition)
            registerTrigger(":$key:", definition)
            // Lets a player type the icon's character itself; for the default ":key:" icon this
            // repeats the previous registration.
            registerTrigger(extractPlainIcon(chatIcon), definition)

            // Custom triggers are registered last, so they can take over a trigger claimed earlier
            // by another reaction.
            reactionSection.getStringList("triggers").forEach { trigger ->
                registerTrigger(trigger, definition)
            }
        }
    }

    private fun registerTrigger(trigger: String?, definition: ReactionDefinition) {
        // A blank trigger would match every message, since indexOf of an empty string returns 0.
        if (trigger.isNullOrBlank()) {
            return
        }

        reactionsByTrigger[trigger.lowercase(Locale.ROOT)] = definition
    }

    /**
     * With no hover lines configured, the hover shows the display name in gold; otherwise each
     * line gets its placeholders filled, with "-" for a null message id, and the lines are joined
     * by newlines.
     */
    private fun buildButtonHover(definition: ReactionDefinition, messageId: String?): Component {
        if (chatButtonsHover.isEmpty()) {
            return MessageParser.parse(plugin, "<gold>${definition.displayName}</gold>")
        }

        val resolvedLines = ArrayList<String>(chatButtonsHover.size)
        for (line in chatButtonsHover) {
            val replaced = line
                .replace("%reaction_name%", definition.displayName!!)
                .replace("%reaction_key%", definition.key!!)
                .replace("%message_id%", messageId ?: "-")
            resolvedLines.add(replaced)
        }

        return MessageParser.parse(plugin, resolvedLines.joinToString("\n"))
    }

    /**
     * Messages are dropped unless debug.emojis was true at the last reload.
     */
    private fun debug(message: String) {
        if (debugEnabled) {
            plugin.logger.info("[AxoChat Reactions Debug] $message")
        }
    }
}
