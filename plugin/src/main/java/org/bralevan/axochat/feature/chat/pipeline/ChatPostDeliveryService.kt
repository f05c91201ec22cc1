/*
 * Runs after local delivery and feeds the plain visible text to four side effects in a fixed
 * order: network broadcast, games, chatbot, then the local log. Each step checks its own gate and
 * returns quietly when it is off. None of them change the message or report back to the caller.
 */
package org.bralevan.axochat.feature.chat.pipeline

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.GameManager
import org.bralevan.axochat.games.GamesModule
import org.bralevan.axochat.manager.ModuleManager
import org.bralevan.axochat.module.Module
import org.bralevan.axochat.network.NetworkManager
import org.bukkit.entity.Player

/**
 * Envía el mensaje a la red de servidores, lo pasa a los juegos activos y al
 * bot, y lo registra en el log local.
 */
class ChatPostDeliveryService(private val plugin: AxoChat) {

    fun process(player: Player, visibleMessage: String) {
        broadcastToNetwork(player, visibleMessage)
        handleGames(player, visibleMessage)
        handleChatBot(player, visibleMessage)
        writeChatLog(player, visibleMessage)
    }

    private fun broadcastToNetwork(player: Player, message: String) {
        val networkManager: NetworkManager? = plugin.networkManager
        if (networkManager == null || !networkManager.isNetworkActive) {
            return
        }

        // The default format is used when there is no chat format manager or when it resolves to
        // null.
        val format = plugin.chatFormatManager?.resolveFormat(player) ?: "%player%: %message%"
        networkManager.broadcastChat(player, message, format)
    }

    private fun handleGames(player: Player, message: String) {
        if (!isModuleEnabled("games")) {
            return
        }

        val moduleManager: ModuleManager = plugin.moduleManager ?: return
        val gamesModule: Module? = moduleManager.getModule("games")
        // If the module registered as "games" is not a `GamesModule`, the safe cast yields null
        // and the step is skipped.
        val games = gamesModule as? GamesModule ?: return
        val gameManager: GameManager? = games.gameManager
        gameManager?.onPlayerChat(player, message)
    }

    private fun handleChatBot(player: Player, message: String) {
        if (isModuleEnabled("chatbot")) {
            plugin.chatBotResponseService.scheduleReplyIfMatched(player, message)
        }
    }

    private fun writeChatLog(player: Player, message: String) {
        if (!isModuleEnabled("logs")) {
            return
        }
        // `log-chat` defaults to true, so with the logs module enabled, chat is logged unless the
        // key is set to false.
        if (!plugin.configManager.config.getBoolean("logs.log-chat", true)) {
            return
        }
        plugin.chatLogService.logChat(player.name, message)
    }

    private fun isModuleEnabled(name: String): Boolean {
        // Without a module manager, every module counts as disabled, which skips games, chatbot
        // and logging. The network broadcast does not depend on this check.
        plugin.moduleManager?.let { return it.isModuleEnabled(name) }
        return false
    }
}
