/*
 * Narrows the recipients of a player's chat message by combining a per-world rule with an optional
 * distance limit measured from the sender. filter and createPredicate apply both checks, while
 * filterRadius applies only the distance check. In every case only Player recipients can be
 * removed, so the console and other non-player senders always stay. The distance limit takes its
 * radius from the plugin config and, when the channel system is active, from the sender's active
 * channel. A missing, zero or negative radius turns the limit off.
 */
package org.bralevan.axochat.feature.chat.radius

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.command.ChannelCommand
import org.bralevan.axochat.feature.chat.perworld.PerWorldChatRules
import org.bukkit.command.CommandSender
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

class ChatRecipientFilter(private val plugin: AxoChat) {
    fun filter(sender: Player, recipients: MutableCollection<CommandSender>) {
        // The predicate is built once per message, so the world rule and the radius are resolved
        // before the recipients are walked.
        val accepts = createPredicate(sender)

        recipients.removeIf { recipient -> recipient is Player && !accepts(recipient) }
    }

    fun createPredicate(sender: Player): (Player) -> Boolean {
        val worldAccepts = PerWorldChatRules.recipientPredicate(plugin, sender)
        val radiusAccepts = createRadiusPredicate(sender)

        return { recipient -> worldAccepts(recipient) && radiusAccepts(recipient) }
    }

    fun filterRadius(sender: Player, recipients: MutableCollection<out CommandSender>) {
        val accepts = createRadiusPredicate(sender)

        recipients.removeIf { recipient -> recipient is Player && !accepts(recipient) }
    }

    private fun createRadiusPredicate(sender: Player): (Player) -> Boolean {
        // If the chat-radius module is disabled or the sender holds the bypass permission, every
        // recipient passes.
        if (!isModuleEnabled("chat-radius") || sender.hasPermission("axochat.channel.bypass")) return { true }

        val radius = resolveRadius(sender) ?: return { true }
        if (radius <= 0) return { true }

        val origin = sender.location.clone()
        // Squaring in Double avoids Int overflow and lets the check skip a square root. A radius
        // of 100 gives 10000, so a recipient 80 blocks away (6400) passes and one 120 blocks away
        // (14400) is removed.
        val radiusSquared = radius.toDouble() * radius
        return { recipient ->
            recipient.hasPermission("axochat.channel.bypass") ||
                recipient.location.let { location ->
                    location.world == origin.world &&
                        location.distanceSquared(origin) <= radiusSquared
                }
        }
    }

    private fun isModuleEnabled(name: String): Boolean =
        plugin.moduleManager != null && plugin.moduleManager.isModuleEnabled(name)

    private fun resolveRadius(sender: Player): Int? {
        val config = plugin.configManager.config
        if (!ChannelCommand.isChannelSystemActive(plugin)) {
            return config.getInt("chat-radius.fallback-radius", -1)
        }

        val channelName = ChannelCommand.getActiveChannel(plugin, sender.uniqueId)
        val channelsTakePriority = config.getBoolean("chat-radius.channels-take-priority", true)
        if (channelsTakePriority) {
            // A channel section that turns chat radius off yields -1 rather than null. That value
            // is still returned here, so the fallback radius is never consulted.
            resolveChannelRadius(config, channelName)?.let { return it }
        }

        val fallbackRadius = config.getInt(
            "chat-radius.fallback-radius",
            legacyRadiusForChannel(config, channelName)
        )
        if (!channelsTakePriority && fallbackRadius <= 0) {
            resolveChannelRadius(config, channelName)?.let { return it }
        }
        return fallbackRadius
    }

    private fun resolveChannelRadius(config: FileConfiguration, channelName: String): Int? {
        val channel = ChannelCommand.getChannelSection(plugin, channelName) ?: return null
        val configuredRadius = channel.getInt("radius", legacyRadiusForChannel(config, channelName))
        val useChatRadius = channel.getBoolean("use-chat-radius", configuredRadius > 0)
        return if (useChatRadius) configuredRadius else -1
    }

    private fun legacyRadiusForChannel(config: FileConfiguration, channelName: String): Int = when {
        channelName.equals("global", ignoreCase = true) -> {
            config.getInt("chat-radius.global-radius", -1)
        }
        channelName.equals("local", ignoreCase = true) -> {
            config.getInt("chat-radius.local-radius", 100)
        }
        else -> config.getInt("chat-radius.fallback-radius", -1)
    }
}
