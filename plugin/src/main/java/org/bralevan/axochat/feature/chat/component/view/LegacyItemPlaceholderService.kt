/*
 * Replaces a configured placeholder in a chat message with formatted text for the item in the
 * player's main hand. The message comes back unchanged when the feature is off, the placeholder is
 * absent or the hand is empty. The placeholder, the format and the on/off flag are read from
 * config on every call, each with a default.
 */
package org.bralevan.axochat.feature.chat.component.view

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.entity.Player

class LegacyItemPlaceholderService(private val plugin: AxoChat) {

    fun transform(player: Player, originalMessage: String): String {
        val config = plugin.configManager.config
        if (!config.getBoolean("item-placeholder.enabled", true)) {
            return originalMessage
        }

        val placeholder = config.getString("item-placeholder.placeholder", "[item]")
        // The placeholder test comes before any inventory read, so most messages return here.
        if (!originalMessage.contains(placeholder!!)) {
            return originalMessage
        }

        val item = player.inventory.itemInMainHand
        if (item.type.isAir) {
            return originalMessage
        }

        val amount = item.amount
        val itemFormat = config.getString(
            "item-placeholder.format",
            "<color:#55ffff>[%item_name% x%item_amount%]</color>"
        )!!

        @Suppress("DEPRECATION")
        val itemName = if (item.hasItemMeta() && item.itemMeta != null && item.itemMeta!!.hasDisplayName()) {
            Text.getItemDisplayName(item)
        } else {
            // With no custom display name, the material name is made readable; for example
            // DIAMOND_SWORD becomes "diamond sword".
            item.type.name.replace("_", " ").lowercase()
        }

        // With the default format, "diamond sword" and an amount of 3 give
        // "<color:#55ffff>[diamond sword x3]</color>".
        var formattedItemName = itemFormat.replace("%item_name%", itemName)
        formattedItemName = formattedItemName.replace("%item_amount%", amount.toString())

        // String.replace substitutes every occurrence, so a message holding the placeholder twice
        // shows the item twice.
        return originalMessage.replace(placeholder, formattedItemName)
    }
}
