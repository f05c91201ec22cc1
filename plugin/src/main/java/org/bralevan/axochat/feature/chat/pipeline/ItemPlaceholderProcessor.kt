/*
 * Swaps a configurable placeholder in chat for a description of the sender's main-hand item. Every
 * early return keeps the message unchanged, so all checks must pass before the format is filled.
 */
package org.bralevan.axochat.feature.chat.pipeline

import net.kyori.adventure.text.minimessage.MiniMessage
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import java.util.regex.Matcher
import java.util.regex.Pattern

class ItemPlaceholderProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    override val id: String = "item-placeholder"
    override val order: Int = 110
    override val stage: ChatPipelineStage = ChatPipelineStage.COMPONENT

    override fun process(context: ChatPipelineContext): Boolean {
        val config = plugin.configManager.config
        if (!config.getBoolean("item-placeholder.enabled", true)) return true
        val permission = config.getString("item-placeholder.permission", "axochat.view.item")
        // A null or blank permission lets every player use the placeholder.
        if (!permission.isNullOrBlank() && !context.player.hasPermission(permission)) return true

        val placeholderValue = config.getString("item-placeholder.placeholder", "[item]") ?: return true
        if (placeholderValue.isBlank()) return true
        // Quoting makes the default [item] a literal, not a character class, and matching ignores
        // case.
        val pattern = Pattern.compile(Pattern.quote(placeholderValue), Pattern.CASE_INSENSITIVE)
        if (!pattern.matcher(context.message).find()) return true

        val item = context.player.inventory.itemInMainHand
        if (item.type.isAir) return true

        val format = config.getString("item-placeholder.format", "<color:#55ffff>[%item_name% x%item_amount%]</color>")!!
        // Custom names are tag-escaped so any formatting in them shows as plain text.
        val itemName = if (item.hasItemMeta() && item.itemMeta?.hasDisplayName() == true) {
            MiniMessage.miniMessage().escapeTags(Text.getItemDisplayName(item))
        } else {
            item.type.name.replace("_", " ").lowercase()
        }
        // With the default format, three diamonds give <color:#55ffff>[diamond x3]</color>.
        val replacement = format
            .replace("%item_name%", itemName)
            .replace("%item_amount%", item.amount.toString())

        // quoteReplacement keeps $ and backslashes in names literal, and every occurrence is
        // replaced.
        context.message = pattern.matcher(context.message).replaceAll(Matcher.quoteReplacement(replacement))
        return true
    }
}
