package org.bralevan.axochat.feature.chat.pipeline

import java.util.regex.Matcher
import java.util.regex.Pattern

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.views.ViewType

/**
 * Procesa las acciones [inv], [ender] y [head].
 */
class ChatFunctionsProcessor(
    private val plugin: AxoChat,
) : ChatPipelineProcessor {

    /**
     * Key in the service's processor map and tie-breaker when sorting; registering another
     * processor with this id replaces this one.
     */
    override val id: String = "chat-functions"

    /**
     * Lower order runs earlier within the COMPONENT stage; equal orders fall back to comparing id.
     */
    override val order: Int = 120

    override val stage: ChatPipelineStage = ChatPipelineStage.COMPONENT

    override fun process(context: ChatPipelineContext): Boolean {
        // Without a view manager the message passes unchanged; this processor never cancels a
        // message.
        val viewManager = plugin.viewManager ?: return true
        val player = context.player
        val config = plugin.configManager.config
        var message = context.message

        if (config.getBoolean("chat-functions.inventory.enabled", true)) {
            val permission = config.getString("chat-functions.inventory.permission", "axochat.view.inventory")
            // A missing or blank permission lets every player use these keys.
            if ((permission.isNullOrBlank() || player.hasPermission(permission))) {
                val keys = config.getStringList("chat-functions.inventory.keys").ifEmpty { listOf("[inv]", "[inventory]") }
                // Solo se usa la primera clave que aparece en el mensaje.
                for (key in keys) {
                    // The key is quoted so "[" and "]" match literally, and case is ignored, so
                    // "[INV]" also matches.
                    val pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(message)
                    if (!matcher.find()) {
                        continue
                    }
                    // One snapshot is taken per message, and only after a key is found, so every
                    // occurrence of that key points to the same id.
                    val id = viewManager.createSnapshot(player, ViewType.INVENTORY)
                    val format = config.getString("chat-functions.inventory.format", "<aqua>[Inventario]</aqua>")
                    val hover = config.getStringList("chat-functions.inventory.hover")
                        .joinToString("<newline>")
                        .replace("%id%", id)
                        .ifBlank { "<gray>Click para ver el inventario capturado.</gray><newline><dark_gray>ID: $id</dark_gray>" }
                    val tag = "<hover:show_text:'$hover'><click:run_command:'/axochat:axoview $id'>$format</click></hover>"
                    // Replaces every occurrence of the first matching key; quoteReplacement keeps
                    // any "$" or "\" in the tag literal.
                    message = matcher.replaceAll(Matcher.quoteReplacement(tag))
                    break
                }
            }
        }

        // Searches the message already rewritten by the inventory step, so text inside the
        // inserted inventory tag can also match.
        if (config.getBoolean("chat-functions.enderchest.enabled", true)) {
            val permission = config.getString("chat-functions.enderchest.permission", "axochat.view.enderchest")
            if ((permission.isNullOrBlank() || player.hasPermission(permission))) {
                val keys = config.getStringList("chat-functions.enderchest.keys").ifEmpty { listOf("[ender]", "[enderchest]") }
                for (key in keys) {
                    val pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(message)
                    if (!matcher.find()) {
                        continue
                    }
                    val id = viewManager.createSnapshot(player, ViewType.ENDERCHEST)
                    val format = config.getString("chat-functions.enderchest.format", "<light_purple>[EnderChest]</light_purple>")
                    val hover = config.getStringList("chat-functions.enderchest.hover")
                        .joinToString("<newline>")
                        .replace("%id%", id)
                        .ifBlank { "<gray>Click para ver el enderchest capturado.</gray><newline><dark_gray>ID: $id</dark_gray>" }
                    val tag = "<hover:show_text:'$hover'><click:run_command:'/axochat:axoview $id'>$format</click></hover>"
                    message = matcher.replaceAll(Matcher.quoteReplacement(tag))
                    break
                }
            }
        }

        if (config.getBoolean("chat-functions.head.enabled", true)) {
            val permission = config.getString("chat-functions.head.permission", "axochat.view.head")
            if (permission.isNullOrBlank() || player.hasPermission(permission)) {
                val keys = config.getStringList("chat-functions.head.keys").ifEmpty { listOf("[head]", "[cabeza]") }
                // The head tag takes no snapshot and has no click action, only a hover.
                for (key in keys) {
                    val pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE)
                    val matcher = pattern.matcher(message)
                    if (!matcher.find()) {
                        continue
                    }
                    val format = config.getString("chat-functions.head.format", "<gold>[Cabeza]</gold>")
                    val hover = config.getStringList("chat-functions.head.hover")
                        .joinToString("<newline>")
                        .replace("%player%", player.name)
                        .ifBlank { "<gray>Cabeza de ${player.name}</gray>" }
                    val tag = "<hover:show_text:'$hover'>$format</hover>"
                    message = matcher.replaceAll(Matcher.quoteReplacement(tag))
                    break
                }
            }
        }

        // Written back even when no key matched.
        context.message = message
        return true
    }
}
