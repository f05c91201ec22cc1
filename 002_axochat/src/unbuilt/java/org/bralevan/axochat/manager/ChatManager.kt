package org.bralevan.axochat.manager

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import org.bralevan.axochat.AxoChat

/**
 * Manages chat-related player state such as reply targets, spying and ignored players.
 *
 * All collections are thread-safe so they can be accessed from any thread without additional
 * synchronisation.
 */
class ChatManager(private val plugin: AxoChat?) {

    private val replyTargets: ConcurrentHashMap<UUID, ReplyTarget> = ConcurrentHashMap<UUID, ReplyTarget>()
    private val spyStates: ConcurrentHashMap<UUID, Boolean> = ConcurrentHashMap<UUID, Boolean>()
    private val ignoredPlayersBySource: ConcurrentHashMap<UUID, MutableSet<UUID>> = ConcurrentHashMap<UUID, MutableSet<UUID>>()
    private val unicodeWarningCounts: ConcurrentHashMap<UUID, Int> = ConcurrentHashMap<UUID, Int>()
    private val commandSpyStates: ConcurrentHashMap<UUID, Boolean> = ConcurrentHashMap<UUID, Boolean>()

    /**
     * Stores the last player who messaged a player so replies can be delivered.
     */
    fun setReplyTarget(playerId: UUID?, targetId: UUID?, targetName: String?) {
        // A missing target or name leaves any earlier reply target unchanged; playerId is only
        // checked after this.
        if (targetId == null || targetName == null) {
            return
        }
        replyTargets.put(playerId!!, ReplyTarget(targetId, targetName))
    }

    fun setReplyTarget(playerId: UUID?, targetId: UUID?) {
        // Falls back to the UUID string when the target is not online and getPlayer returns null.
        val targetName = plugin!!.getServer().getPlayer(targetId!!).let({ it?.getName() }) ?: targetId.toString()
        setReplyTarget(playerId, targetId, targetName)
    }

    fun getReplyTargetInfo(playerId: UUID?): ReplyTarget? {
        return replyTargets[playerId!!]
    }

    fun getReplyTarget(playerId: UUID?): UUID? {
        return replyTargets[playerId!!].let({ it?.targetId })
    }

    /**
     * Toggles spy mode for the player; command spy mode is set to the same state.
     *
     * @return `true` when spy mode was enabled, `false` if it was disabled.
     */
    fun toggleSpy(playerId: UUID?): Boolean {
        // Command spy is overwritten with the same state, so turning spy off also clears a
        // separately enabled command spy.
        val newState = !(spyStates[playerId!!] ?: false)
        spyStates[playerId] = newState
        commandSpyStates[playerId] = newState
        return newState
    }

    fun isSpying(playerId: UUID?): Boolean {
        // A disabled module reports false but keeps the stored state, which applies again once the
        // module is enabled.
        if (!plugin!!.getModuleManager().isModuleEnabled("spy")) {
            return false
        }
        return spyStates[playerId!!] ?: false
    }

    /**
     * Toggles command spy mode for the player.
     *
     * @return `true` when command spy mode was enabled, `false` if it was disabled.
     */
    fun toggleCommandSpy(playerId: UUID?): Boolean {
        val newState = !(commandSpyStates[playerId!!] ?: false)
        commandSpyStates[playerId] = newState
        return newState
    }

    fun isCommandSpying(playerId: UUID?): Boolean {
        if (!plugin!!.getModuleManager().isModuleEnabled("command-spy")) {
            return false
        }
        return commandSpyStates[playerId!!] ?: false
    }

    /**
     * Adds or removes a player from the ignore list of another player.
     *
     * @return `true` if the player is now ignored, `false` if the ignore was removed.
     */
    fun toggleIgnore(playerId: UUID?, targetId: UUID?): Boolean {
        // The per-player set is created on first use and stays in the map even after it becomes
        // empty.
        val ignoredPlayers = ignoredPlayersBySource.computeIfAbsent(
            playerId!!
        ) { ConcurrentHashMap.newKeySet() }
        if (ignoredPlayers.contains(targetId!!)) {
            ignoredPlayers.remove(targetId)
            return false
        } else {
            ignoredPlayers.add(targetId)
            return true
        }
    }

    fun isIgnoring(playerId: UUID?, targetId: UUID?): Boolean {
        // Unlike the spy checks, a null plugin here yields false instead of throwing.
        if (plugin?.getModuleManager()?.isModuleEnabled("ignore") != true) {
            return false
        }
        val ignoredPlayers = ignoredPlayersBySource[playerId!!]
        return ignoredPlayers?.contains(targetId!!) ?: false
    }

    fun getUnicodeWarnings(playerId: UUID?): Int {
        return unicodeWarningCounts[playerId!!] ?: 0
    }

    fun addUnicodeWarning(playerId: UUID?) {
        // A player with no entry counts as 0, so the first warning stores 1.
        unicodeWarningCounts[playerId!!] = getUnicodeWarnings(playerId) + 1
    }

    fun clearUnicodeWarnings(playerId: UUID?) {
        // Removing the entry resets the count to 0.
        unicodeWarningCounts.remove(playerId!!)
    }
}
