/*
 * Mutable message holder passed along one pipeline-stage run.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bukkit.entity.Player

class ChatPipelineContext(
    val player: Player,
    var message: String,
)
