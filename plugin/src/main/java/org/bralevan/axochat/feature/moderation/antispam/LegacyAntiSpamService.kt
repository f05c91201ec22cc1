/*
 * Rate-limits and de-duplicates player chat and commands, keeping per-player state in concurrent
 * maps keyed by UUID. checkChat enforces the message delay and compares messages longer than four
 * characters with a short history using a Levenshtein similarity. Shorter messages go to
 * applyCooldownAndSave, which applies only the delay and records them. checkCommand uses a
 * separate delay and exempts login and registration commands. Nothing in this class removes a
 * player's entries except onPlayerQuit.
 */
package org.bralevan.axochat.feature.moderation.antispam

import java.util.LinkedList
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

class LegacyAntiSpamService(private val plugin: AxoChat) {
    /**
     * Time of the last allowed chat message; blocked messages don't update it, so retrying during
     * the delay doesn't extend the wait.
     */
    private val lastMessageTime = ConcurrentHashMap<UUID, Long>()
    private val lastCommandTime = ConcurrentHashMap<UUID, Long>()
    /**
     * Normalized recent messages per player, capped at repeated-messages-memory entries with the
     * oldest dropped first.
     */
    private val recentMessages = ConcurrentHashMap<UUID, LinkedList<String>>()
    /**
     * Set whenever the history is written or a repeat is blocked; it decides whether the history
     * is compared at all.
     */
    private val lastRepeatedMessageTime = ConcurrentHashMap<UUID, Long>()

    fun checkChat(player: Player, rawMessage: String?): AntiSpamDecision {
        if (player.hasPermission("axochat.antispam.bypass")) return AntiSpamDecision.allow()

        // Lowercased, trimmed and with whitespace runs collapsed, so "Hola   MUNDO " equals "hola
        // mundo"; a null message becomes empty.
        val normalizedMessage = WHITESPACE_PATTERN.matcher(
            rawMessage.orEmpty().lowercase(Locale.ROOT).trim { it <= ' ' }
        ).replaceAll(" ")
        // Four characters or fewer skip the similarity test but still count toward the delay and
        // the history.
        if (normalizedMessage.length <= 4) return applyCooldownAndSave(player, normalizedMessage)

        val uuid = player.uniqueId
        val currentTime = System.currentTimeMillis()
        val config = plugin.configManager.getConfig()
        // Seconds converted to milliseconds, so the default 1.5 gives 1500.
        val delayMs = (config.getDouble("anti-spam.message-delay", 1.5) * 1000).toLong()

        lastMessageTime[uuid]?.let { lastTime ->
            val timePassed = currentTime - lastTime
            if (timePassed < delayMs) {
                return AntiSpamDecision.block(
                    config.getString("anti-spam.warning-message", "<red>Por favor, espera antes de enviar otro mensaje o comando.</red>")
                )
            }
        }

        val blockRepeated = config.getBoolean("anti-spam.block-repeated-messages", true)
        // Kept at least 1 so trimming never empties the history right after an add.
        val limit = maxOf(1, config.getInt("anti-spam.repeated-messages-memory", 3))
        val similarityThreshold = config.getDouble("anti-spam.similarity-threshold", 0.85)

        if (blockRepeated) {
            recentMessages.putIfAbsent(uuid, LinkedList())
            val messages = recentMessages[uuid]!!
            val minRepeatInterval = 30 * 1000L
            val lastRepeatTime = lastRepeatedMessageTime[uuid]
            // True when no timestamp exists or more than 30000 ms have passed since the last
            // history write; in that case the comparison below is skipped.
            val canRepeatAgain = lastRepeatTime == null || currentTime - lastRepeatTime > minRepeatInterval

            // Solo se compara con el historial si el último mensaje fue reciente
            if (!canRepeatAgain) {
                for (oldMsg in messages) {
                    // With the default 0.85, "hola amigos" against "hola amigo" has distance 1
                    // over 11 characters, giving about 0.91, so it is blocked.
                    if (calculateSimilarity(normalizedMessage, oldMsg) >= similarityThreshold) {
                        // A blocked repeat refreshes the timestamp, so repeated attempts keep the
                        // comparison active.
                        lastRepeatedMessageTime[uuid] = currentTime
                        return AntiSpamDecision.block(
                            config.getString("anti-spam.repeated-message", "<red>No envies mensajes tan parecidos de forma repetida.</red>")
                        )
                    }
                }
            }

            messages.addLast(normalizedMessage)
            // Drops the oldest entry once the size exceeds the limit; with limit 3, a fourth
            // message evicts the first.
            if (messages.size > limit) messages.removeFirst()
            lastRepeatedMessageTime[uuid] = currentTime
        }

        lastMessageTime[uuid] = currentTime
        return AntiSpamDecision.allow()
    }

    fun checkCommand(player: Player, commandLine: String): AntiSpamDecision {
        if (player.hasPermission("axochat.antispam.bypass")) return AntiSpamDecision.allow()

        // Only the first space-separated token is compared, so "/LOGIN x" is also exempt.
        val baseCommand = commandLine.split(" ")[0].lowercase(Locale.ROOT)
        if (baseCommand == "/l" || baseCommand == "/reg" || baseCommand == "/register" || baseCommand == "/login") {
            return AntiSpamDecision.allow()
        }

        val uuid = player.uniqueId
        val currentTime = System.currentTimeMillis()
        val config = plugin.configManager.getConfig()
        val delayMs = (config.getDouble("anti-spam.command-delay", 1.0) * 1000).toLong()

        lastCommandTime[uuid]?.let { lastTime ->
            val timePassed = currentTime - lastTime
            if (timePassed < delayMs) {
                return AntiSpamDecision.block(
                    config.getString("anti-spam.warning-message", "<red>Por favor, espera antes de enviar otro mensaje o comando.</red>")
                )
            }
        }

        lastCommandTime[uuid] = currentTime
        return AntiSpamDecision.allow()
    }

    fun onPlayerQuit(uuid: UUID) {
        lastMessageTime.remove(uuid)
        lastCommandTime.remove(uuid)
        recentMessages.remove(uuid)
        lastRepeatedMessageTime.remove(uuid)
    }

    /**
     * Same delay and history steps as checkChat, without the similarity comparison; the timestamp
     * is written before the history.
     */
    private fun applyCooldownAndSave(player: Player, normalizedMessage: String): AntiSpamDecision {
        val uuid = player.uniqueId
        val currentTime = System.currentTimeMillis()
        val config = plugin.configManager.getConfig()
        val delayMs = (config.getDouble("anti-spam.message-delay", 1.5) * 1000).toLong()

        lastMessageTime[uuid]?.let { lastTime ->
            val timePassed = currentTime - lastTime
            if (timePassed < delayMs) {
                return AntiSpamDecision.block(
                    config.getString("anti-spam.warning-message", "<red>Por favor, espera antes de enviar otro mensaje o comando.</red>")
                )
            }
        }

        lastMessageTime[uuid] = currentTime

        if (config.getBoolean("anti-spam.block-repeated-messages", true)) {
            recentMessages.putIfAbsent(uuid, LinkedList())
            val messages = recentMessages[uuid]!!
            messages.addLast(normalizedMessage)
            val limit = maxOf(1, config.getInt("anti-spam.repeated-messages-memory", 3))
            if (messages.size > limit) messages.removeFirst()
            lastRepeatedMessageTime[uuid] = currentTime
        }

        return AntiSpamDecision.allow()
    }

    // Similitud basada en la distancia de Levenshtein (1.0 = idénticos)
    private fun calculateSimilarity(s1: String?, s2: String?): Double {
        if (s1 == null || s2 == null) return 0.0

        val longer = if (s1.length > s2.length) s1 else s2
        val shorter = if (s1.length > s2.length) s2 else s1
        val longLen = longer.length

        // Two empty strings count as identical.
        if (longLen == 0) return 1.0

        // Single-row Levenshtein: costs[j] holds the edit distance between the first i characters
        // of longer and the first j of shorter, and nw carries the previous row's diagonal.
        val costs = IntArray(shorter.length + 1)
        for (i in 0..shorter.length) costs[i] = i

        for (i in 1..longLen) {
            var nw = i - 1
            costs[0] = i
            for (j in 1..shorter.length) {
                val cj = minOf(1 + minOf(costs[j], costs[j - 1]), if (longer[i - 1] == shorter[j - 1]) nw else nw + 1)
                nw = costs[j]
                costs[j] = cj
            }
        }

        // Similarity is one minus distance over the longer length; "abcd" against "abce" gives (4
        // - 1) / 4 = 0.75.
        return (longLen - costs[shorter.length]).toDouble() / longLen
    }

    companion object {
        /**
         * Matches runs of any whitespace, which normalization collapses to a single space.
         */
        private val WHITESPACE_PATTERN = Pattern.compile("\\s+")
    }
}
