/*
 * Turns configured hover lines into one Adventure component per player. reload() reads the flag
 * and the lines, falling back to "hover-chat.hover" when "hover-chat.lines" is empty, and joins
 * them with newlines into a single template; build() parses it through MessageParser only when
 * both the module and the flag are on, otherwise it returns an empty component.
 */
package org.bralevan.axochat.service

import net.kyori.adventure.text.Component
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.manager.MessageParser
import org.bukkit.entity.Player

class HoverChatService(private val plugin: AxoChat) {

    @Volatile
    private var enabled: Boolean = false

    @Volatile
    var configuredLineCount: Int = 0
        private set

    @Volatile
    private var hoverTemplate: String = ""

    fun reload() {
        enabled = plugin.configManager.getConfig().getBoolean("hover-chat.enabled", true)
        val lines = plugin.configManager.getConfig().getStringList("hover-chat.lines").ifEmpty {
            plugin.configManager.getConfig().getStringList("hover-chat.hover")
        }
        // Counts lines as configured, blank ones included.
        configuredLineCount = lines.size
        hoverTemplate = if (lines.isEmpty()) "" else lines.joinToString("\n")
    }

    fun build(player: Player): Component =
        if (!isEnabled() || hoverTemplate.isBlank()) Component.empty()
        else MessageParser.parse(plugin, player, hoverTemplate)

    fun buildHoverComponent(player: Player): Component = build(player)

    private fun isEnabled(): Boolean =
        plugin.moduleManager?.isModuleEnabled("hover-messages") == true && enabled
}
