/*
 * Periodically sends groups of configured lines to everyone online. start reads the auto-broadcast
 * config once: it caches the message groups and the in-order flag, then schedules a repeating
 * timer. Each tick calls broadcastNext, which picks one group either in rotation or at random,
 * then parses and broadcasts each of its lines. stop cancels the timer, and only after that will a
 * new start reread the config.
 */
package org.bralevan.axochat.task

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.utils.TaskWrapper
import java.util.Collections
import java.util.Random
import java.util.concurrent.TimeUnit

class AutoBroadcastTask(private val plugin: AxoChat) {
    private var task: TaskWrapper? = null
    private var currentIndex = 0
    private val random = Random()
    private var cachedMessages: List<List<String>> = emptyList()
    private var inOrder = true
    
    fun start() {
        if (!plugin.configManager.getAutoBroadcast().getBoolean("enabled", true)) return
        // A non-null task means a timer is already running, so a repeated start neither schedules
        // a second one nor reloads messages.
        if (task != null) return
        
        cacheMessages()
        
        // Used as both the initial delay and the period, so with the default of 300 the first
        // broadcast comes five minutes after start.
        val interval = plugin.configManager.getAutoBroadcast().getLong("interval", 300L)
        task = plugin.schedulerAdapter.runTimer({
            broadcastNext()
        }, interval, interval, TimeUnit.SECONDS)
    }
    
    fun stop() {
        task?.cancel()
        task = null
    }
    
    private fun broadcastNext() {
        // A skipped tick leaves currentIndex unchanged, so that group is not lost, and the size
        // checks below never see zero.
        if (plugin.server.onlinePlayers.isEmpty() || cachedMessages.isEmpty()) return
        
        val messages = if (inOrder) {
            val msg = cachedMessages[currentIndex]
            // Wraps around: with 3 groups the index runs 0, 1, 2, 0.
            currentIndex = (currentIndex + 1) % cachedMessages.size
            msg
        } else {
            cachedMessages[random.nextInt(cachedMessages.size)]
        }
        
        messages.forEach { msg ->
            val parsed = MessageParser.parse(plugin, msg)
            Text.broadcast(parsed)
        }
    }

    private fun cacheMessages() {
        val broadcastConfig = plugin.configManager.getAutoBroadcast()
        val messagesSection = broadcastConfig.getConfigurationSection("messages") ?: run {
            cachedMessages = emptyList()
            return
        }
        val loaded = mutableListOf<List<String>>()
        // Each key under messages is one group; keys with an empty list are dropped, so the
        // indices count only non-empty groups.
        messagesSection.getKeys(false).forEach { key ->
            val lines = broadcastConfig.getStringList("messages.$key")
            if (lines.isNotEmpty()) {
                loaded += Collections.unmodifiableList(ArrayList(lines))
            }
        }
        cachedMessages = java.util.List.copyOf(loaded)
        inOrder = broadcastConfig.getBoolean("in-order", true)
        // Reset because the new group count may be smaller than the old index.
        currentIndex = 0
    }
}
