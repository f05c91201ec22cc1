/*
 * Diverts a message into staff chat when the module is enabled, the player holds
 * axochat.staffchat, and the legacy service consumes the message given the player's toggle.
 * Consumed messages make the processor return false, and any other case returns true.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.feature.staff.staffchat.LegacyStaffChatService
import org.bralevan.axochat.module.impl.StaffChatModule

class StaffChatProcessor(private val plugin: AxoChat) : ChatPipelineProcessor {
    private val service = LegacyStaffChatService()

    override val id: String = "staff-chat"
    override val order: Int = 30

    override fun process(context: ChatPipelineContext): Boolean {
        val player = context.player
        // Without a module manager, staff chat cannot apply.
        val moduleManager = plugin.moduleManager ?: return true
        if (!moduleManager.isModuleEnabled("staff-chat") || !player.hasPermission("axochat.staffchat")) {
            return true
        }

        val module = moduleManager.getModule("staff-chat") as? StaffChatModule ?: return true
        val decision = service.evaluate(player, context.message, module.isToggled(player.uniqueId))
        if (!decision.isConsumed) {
            return true
        }

        // A consumed decision with a null message sends nothing but still returns false.
        decision.message?.let { module.sendStaffMessage(player, it) }
        return false
    }
}
