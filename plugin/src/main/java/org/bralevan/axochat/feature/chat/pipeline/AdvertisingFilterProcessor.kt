/*
 * Pipeline stage "anti-advertising", run at order 50, that blocks messages the plugin's
 * anti-advertising service flags. A false result stops the message and the sender gets a warning.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser

class AdvertisingFilterProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {

    override val id: String = "anti-advertising"
    override val order: Int = 50

    override fun process(context: ChatPipelineContext): Boolean {
        val player = context.player
        // Bypass holders skip the check entirely.
        if (player.hasPermission("axochat.ad.bypass")) {
            return true
        }

        val advertisingService = plugin.antiAdvertisingService
        // When no service is present, every message passes.
        if (advertisingService != null && advertisingService.isAdvertising(context.message)) {
            val warning = plugin.languageManager.getMessage(player, "chat.advertising-warning")
            // A missing or blank warning only suppresses the notice; the message is still blocked.
            if (!warning.isNullOrBlank()) {
                Text.send(player, MessageParser.parse(plugin, player, warning))
            }
            return false
        }

        return true
    }
}
