/*
 * Keeps per-player chat state in memory, keyed by UUID: the last reply partner, spy and
 * command-spy flags, ignore sets and unicode warning counts, each in its own ConcurrentHashMap.
 * Spy flags only take effect when isSpying or isCommandSpying also finds the matching module
 * enabled. Nearly every method asserts its UUID arguments non-null.
 */
package org.bralevan.axochat.manager

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import org.bralevan.axochat.AxoChat

class ChatManager(private val plugin: AxoChat?) {

    private val replyTargets = ConcurrentHashMap<UUID, ReplyTarget>()
    private val spyStates = ConcurrentHashMap<UUID, Boolean>()
    private val ignoredPlayersBySource = ConcurrentHashMap<UUID, MutableSet<UUID>>()
    private val unicodeWarningCounts = ConcurrentHashMap<UUID, Int>()
    private val commandSpyStates = ConcurrentHashMap<UUID, Boolean>()

    fun setReplyTarget(playerId: UUID?, targetId: UUID?, targetName: String?) {
        // If either target value is null the call does nothing, leaving any earlier target in
        // place.
        if (targetId != null && targetName != null) {
            replyTargets[playerId!!] = ReplyTarget(targetId, targetName)
        }
    }

    fun setReplyTarget(playerId: UUID?, targetId: UUID?) {
        // An offline target is stored with its UUID string as the name.
        val targetName = plugin!!.server.getPlayer(targetId!!)?.name ?: targetId.toString()
        setReplyTarget(playerId, targetId, targetName)
    }

    fun getReplyTargetInfo(playerId: UUID?): ReplyTarget? {
        return replyTargets[playerId!!]
    }

    fun getReplyTarget(playerId: UUID?): UUID? {
        return replyTargets[playerId!!]?.targetId
    }

    // Toggling spy also sets command spy to the same state
    fun toggleSpy(playerId: UUID?): Boolean {
        val id = playerId!!
        // A missing entry counts as off, so the first toggle turns both flags on.
        val newState = !(spyStates[id] ?: false)
        spyStates[id] = newState
        commandSpyStates[id] = newState
        return newState
    }

    fun isSpying(playerId: UUID?): Boolean {
        // Disabling the module hides the stored flag without clearing it.
        return plugin!!.moduleManager.isModuleEnabled("spy") && (spyStates[playerId!!] ?: false)
    }

    fun toggleCommandSpy(playerId: UUID?): Boolean {
        val id = playerId!!
        val newState = !(commandSpyStates[id] ?: false)
        commandSpyStates[id] = newState
        return newState
    }

    fun isCommandSpying(playerId: UUID?): Boolean {
        return plugin!!.moduleManager.isModuleEnabled("command-spy") && (commandSpyStates[playerId!!] ?: false)
    }

    fun toggleIgnore(playerId: UUID?, targetId: UUID?): Boolean {
        val set = ignoredPlayersBySource.computeIfAbsent(playerId!!) { ConcurrentHashMap.newKeySet() }
        val ignoredPlayerId = targetId!!
        // add fails only if the target is already ignored, so a second call removes it and returns
        // false; the emptied set stays in the map.
        return if (set.add(ignoredPlayerId)) {
            true
        } else {
            set.remove(ignoredPlayerId)
            false
        }
    }

    fun isIgnoring(playerId: UUID?, targetId: UUID?): Boolean {
        val ignoredPlayers = ignoredPlayersBySource[playerId!!]
        return ignoredPlayers != null && ignoredPlayers.contains(targetId!!)
    }

    fun getUnicodeWarnings(playerId: UUID?): Int {
        return unicodeWarningCounts[playerId!!] ?: 0
    }

    fun addUnicodeWarning(playerId: UUID?) {
        val id = playerId!!
        // An absent count reads as 0, so the first warning stores 1.
        this.unicodeWarningCounts[id] = getUnicodeWarnings(id) + 1
    }

    fun clearUnicodeWarnings(playerId: UUID?) {
        unicodeWarningCounts.remove(playerId!!)
    }
}
