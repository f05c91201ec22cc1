package org.bralevan.axochat.feature.chat.pipeline

import java.util.UUID

interface ChatPipelineProcessor {
    val id: String
    /**
     * Processors run in ascending order, ties broken by id.
     */
    val order: Int
    /**
     * Processors that do not override this run in the FILTER stage.
     */
    val stage: ChatPipelineStage
        get() = ChatPipelineStage.FILTER

    /**
     * Procesa un mensaje durante el pipeline. Devuelve [false] cuando el
     * mensaje debe cancelarse.
     */
    fun process(context: ChatPipelineContext): Boolean

    /**
     * Se invoca cuando un jugador se desconecta, permitiendo limpiar cooldowns,
     * historiales u otras estructuras de memoria asociadas.
     */
    fun onPlayerQuit(playerId: UUID) {
        // No-op por defecto.
    }
}
