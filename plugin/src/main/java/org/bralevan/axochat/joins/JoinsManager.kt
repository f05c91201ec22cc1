/*
 * Loads join and quit formats from the joins config, chooses one per event, and runs its action
 * lines in order, pausing at delay actions through the plugin's scheduler. load() must run before
 * events are handled. Formats are kept sorted by descending priority so the first match wins.
 * load() and unload() bump a generation counter that every scheduled run captures, so a reload or
 * unload stops sequences still waiting on a delay.
 */
package org.bralevan.axochat.joins

import java.util.concurrent.TimeUnit
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.joins.actions.DelayAction
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Player

open class JoinsManager(private val plugin: AxoChat) {
    private val formats: MutableList<JoinFormat> = ArrayList()
    private val actionFactory: ActionFactory = ActionFactory(plugin)
    /**
     * Scheduled runs compare their captured value with this one and stop once it has changed.
     */
    private var actionGeneration = 0

    open fun load() {
        actionGeneration += 1
        formats.clear()
        // Without a "formats" section the list stays empty, so joins and quits do nothing.
        val formatsSection: ConfigurationSection = plugin.configManager.joins.getConfigurationSection("formats") ?: return

        for (key in formatsSection.getKeys(false)) {
            val formatSection: ConfigurationSection = formatsSection.getConfigurationSection(key) ?: continue
            val priority = formatSection.getInt("priority", 0)
            // Old-style permissions are rewritten, e.g. "axojoin.vip" becomes "axochat.join.vip".
            val permission = normalizeJoinPermission(formatSection.getString("permission", ""))
            val firstJoin = formatSection.getBoolean("first-join", false)
            val joinActions = formatSection.getStringList("join.actions")
            val quitActions = formatSection.getStringList("quit.actions")

            formats.add(JoinFormat(priority, permission, firstJoin, joinActions, quitActions))
        }
        // The sort is stable, so formats with equal priority keep their load order.
        formats.sortByDescending { it.priority }
    }

    open fun unload() {
        actionGeneration += 1
        formats.clear()
    }

    open fun handleJoin(player: Player) {
        if (hasSilentJoinPermission(player)) {
            return
        }

        // A player who has never played before is matched only against first-join formats, with no
        // fallback to regular ones.
        val format = findFormat(player, !player.hasPlayedBefore()) ?: return
        executeActions(player, format.joinActions, true)
    }

    open fun handleQuit(player: Player) {
        if (hasSilentQuitPermission(player)) {
            return
        }

        // Quits only ever use formats not flagged as first-join.
        val format = findFormat(player, false) ?: return
        executeActions(player, format.quitActions, false)
    }

    private fun findFormat(player: Player, isFirstJoinFormat: Boolean): JoinFormat? {
        for (format in formats) {
            if (format.isFirstJoin != isFirstJoinFormat) {
                continue
            }
            val permission = format.permission
            // An empty permission matches every player.
            if (permission.isNullOrEmpty() || player.hasPermission(permission)) {
                return format
            }
        }
        return null
    }

    private fun hasSilentJoinPermission(player: Player): Boolean {
        return player.hasPermission(SILENT_PERMISSION) || player.hasPermission(SILENT_JOIN_PERMISSION)
    }

    private fun hasSilentQuitPermission(player: Player): Boolean {
        return player.hasPermission(SILENT_PERMISSION) || player.hasPermission(SILENT_QUIT_PERMISSION)
    }

    private fun normalizeJoinPermission(permission: String?): String {
        if (permission == null || permission.isBlank()) {
            return ""
        }

        val normalized = permission.trim()
        return if (normalized.startsWith(LEGACY_JOIN_PERMISSION_PREFIX)) {
            JOIN_PERMISSION_PREFIX + normalized.substring(LEGACY_JOIN_PERMISSION_PREFIX.length)
        } else {
            normalized
        }
    }

    /**
     * Unparsable lines are dropped; if none remain, nothing is scheduled.
     */
    private fun executeActions(player: Player, actionStrings: List<String>?, requireOnline: Boolean) {
        if (actionStrings.isNullOrEmpty()) {
            return
        }
        val actions: MutableList<Action> = ArrayList()
        for (actionString in actionStrings) {
            actionFactory.createAction(actionString)?.let {
                actions.add(it)
            }
        }
        if (actions.isEmpty()) {
            return
        }
        // Captured so a reload between now and a delayed step cancels the rest.
        val generation = actionGeneration
        val actionQueue = Runnable { processActionQueue(player, actions, 0, requireOnline, generation) }
        // Join actions run on the player's scheduler and stop if the player leaves; quit actions
        // use the general scheduler and keep running after the player is offline.
        if (requireOnline) {
            plugin.schedulerAdapter.runAt(player, actionQueue)
        } else {
            plugin.schedulerAdapter.run(actionQueue)
        }
    }

    private fun processActionQueue(
        player: Player,
        actions: List<Action>,
        currentIndex: Int,
        requireOnline: Boolean,
        generation: Int
    ) {
        if (generation != actionGeneration || requireOnline && !player.isOnline) {
            return
        }

        var i = currentIndex

        while (i < actions.size) {
            // Checked again before each action, because an action in the same pass can change the
            // generation or the player's online state.
            if (generation != actionGeneration || requireOnline && !player.isOnline) {
                return
            }
            val action = actions[i]
            if (action is DelayAction) {
                val nextIndex = i + 1
                val delayTicks = action.ticks
                // A zero or negative delay is skipped without rescheduling.
                if (delayTicks <= 0L) {
                    i++
                    continue
                }
                val delayedQueue = Runnable { processActionQueue(player, actions, nextIndex, requireOnline, generation) }
                if (requireOnline) {
                    plugin.schedulerAdapter.runLater(player, delayedQueue, delayTicks)
                } else {
                    // Ticks are converted at 50 ms each, so a 20-tick delay waits 1000 ms.
                    plugin.schedulerAdapter.runLater(
                        delayedQueue,
                        delayTicks * 50L,
                        TimeUnit.MILLISECONDS
                    )
                }
                // This pass ends here; the scheduled run resumes at the action after the delay.
                return
            }

            action.execute(player)
            i++
        }
    }

    private companion object {
        private const val JOIN_PERMISSION_PREFIX = "axochat.join."
        private const val LEGACY_JOIN_PERMISSION_PREFIX = "axojoin."
        /**
         * This one permission silences both joins and quits.
         */
        private const val SILENT_PERMISSION = JOIN_PERMISSION_PREFIX + "silent"
        private const val SILENT_JOIN_PERMISSION = JOIN_PERMISSION_PREFIX + "silentjoin"
        private const val SILENT_QUIT_PERMISSION = JOIN_PERMISSION_PREFIX + "silentquit"
    }
}
