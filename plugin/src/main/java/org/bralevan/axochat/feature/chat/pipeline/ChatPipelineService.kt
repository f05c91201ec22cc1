/*
 * Keeps processors keyed by id, so registering a second processor with the same id replaces the
 * first. Each run builds a fresh context and sorts the processors by order, then id. Only those
 * matching the requested stage run, and they stop at the first one that returns false.
 * Unregistering removes a processor from runs but leaves it in the lifecycle map, so it still gets
 * quit callbacks.
 */
package org.bralevan.axochat.feature.chat.pipeline

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bukkit.entity.Player

class ChatPipelineService {

    private val processors = ConcurrentHashMap<String, ChatPipelineProcessor>()
    private val lifecycleProcessors = ConcurrentHashMap<String, ChatPipelineProcessor>()

    fun register(processor: ChatPipelineProcessor) {
        processors[processor.id] = processor
        lifecycleProcessors[processor.id] = processor
    }

    fun unregister(processorId: String) {
        processors.remove(processorId)
        // No se elimina de [lifecycleProcessors]: sigue recibiendo onPlayerQuit.
    }

    fun onPlayerQuit(playerId: UUID) {
        lifecycleProcessors.values.forEach { it.onPlayerQuit(playerId) }
    }

    fun process(player: Player, message: String): String? {
        return process(player, message, ChatPipelineStage.FILTER)
    }

    fun processComponents(player: Player, message: String): String? {
        return process(player, message, ChatPipelineStage.COMPONENT)
    }

    private fun process(player: Player, message: String, stage: ChatPipelineStage): String? {
        val context = ChatPipelineContext(player, message)
        // The sort happens on every call. For example, two processors with order 120 and ids "b"
        // and "a" run "a" first.
        processors.values
            .sortedWith(compareBy<ChatPipelineProcessor> { it.order }.thenBy { it.id })
            .forEach { processor ->
                if (processor.stage == stage && !processor.process(context)) {
                    // Returning null skips the remaining processors and discards any text changes
                    // made so far in this run.
                    return null
                }
            }
        return context.message
    }
}
