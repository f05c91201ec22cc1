/*
 * Builds the plugin's table of chat modules and reports which of them start enabled by default.
 * registerModules fills a map that the caller owns. It uses the same hyphenated keys that
 * defaultModuleStates uses, so a name found in one can be looked up in the other. The two parts
 * are independent. Registering creates every module instance, while defaultEnabled only returns a
 * flag. Nothing here enables, disables or orders the modules.
 */
package org.bralevan.axochat.bootstrap

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.GamesModule
import org.bralevan.axochat.module.Module
import org.bralevan.axochat.module.impl.AntiAdvertisingModule
import org.bralevan.axochat.module.impl.AntiSpamModule
import org.bralevan.axochat.module.impl.AntiUnicodeModule
import org.bralevan.axochat.module.impl.AutoBroadcastModule
import org.bralevan.axochat.module.impl.BlockedCommandsModule
import org.bralevan.axochat.module.impl.BroadcastModule
import org.bralevan.axochat.module.impl.CapsFilterModule
import org.bralevan.axochat.module.impl.ChatBotModule
import org.bralevan.axochat.module.impl.ChatBubblesModule
import org.bralevan.axochat.module.impl.ChatEmojisModule
import org.bralevan.axochat.module.impl.ChatFormatModule
import org.bralevan.axochat.module.impl.ChatFunctionsModule
import org.bralevan.axochat.module.impl.ChatRadiusModule
import org.bralevan.axochat.module.impl.ChatReactionsModule
import org.bralevan.axochat.module.impl.CommandSpyModule
import org.bralevan.axochat.module.impl.DeathMessagesModule
import org.bralevan.axochat.module.impl.HoverMessagesModule
import org.bralevan.axochat.module.impl.IgnoreModule
import org.bralevan.axochat.module.impl.JoinsModule
import org.bralevan.axochat.module.impl.LogsModule
import org.bralevan.axochat.module.impl.MentionsModule
import org.bralevan.axochat.module.impl.MuteChatModule
import org.bralevan.axochat.module.impl.PerWorldChatModule
import org.bralevan.axochat.module.impl.PingModule
import org.bralevan.axochat.module.impl.PlaceholdersModule
import org.bralevan.axochat.module.impl.PlayerListModule
import org.bralevan.axochat.module.impl.PrivateMessagesModule
import org.bralevan.axochat.module.impl.RoleplayCommandsModule
import org.bralevan.axochat.module.impl.RulesModule
import org.bralevan.axochat.module.impl.SpyModule
import org.bralevan.axochat.module.impl.StaffChatModule
import org.bralevan.axochat.module.impl.WarningModule
import org.bralevan.axochat.module.impl.WordFilterModule

object ModuleBootstrap {

    /**
     * Holds the default on/off flag for each module key and is read only through defaultEnabled.
     * Of the 34 keys, 24 default to true and 10 to false. Each key must match its registerModules
     * key exactly. A misspelled key here raises no error and silently falls back to false.
     */
    private val defaultModuleStates = mapOf(
        "chat-format" to true,
        "chat-emojis" to true,
        "chat-reactions" to true,
        "private-messages" to true,
        "ignore" to true,
        "spy" to true,
        "mentions" to false,
        "chat-bubbles" to false,
        "auto-broadcast" to true,
        "death-messages" to true,
        "roleplay-commands" to true,
        "staff-chat" to true,
        "hover-messages" to true,
        "placeholders" to true,
        "chat-functions" to true,
        "anti-advertising" to true,
        "caps-filter" to true,
        "word-filter" to true,
        "chatbot" to true,
        "joins" to true,
        "games" to false,
        "anti-spam" to false,
        "anti-unicode" to true,
        "blocked-commands" to true,
        "broadcast" to true,
        "warning" to true,
        "chat-radius" to false,
        "per-world-chat" to false,
        "mute-chat" to true,
        "command-spy" to false,
        "logs" to false,
        "player-list" to true,
        "rules" to false,
        "ping-command" to false
    )

    /**
     * Stores one newly constructed module under each of the 34 keys, and each module gets the same
     * plugin reference. Assignment replaces any module already stored under a key. Calling this
     * again therefore swaps in new instances and leaves the old ones untouched, so anything that
     * must happen to them is up to the caller.
     */
    fun registerModules(plugin: AxoChat, modules: MutableMap<String, Module>) {
        modules["chat-format"] = ChatFormatModule(plugin)
        modules["chat-emojis"] = ChatEmojisModule(plugin)
        modules["chat-reactions"] = ChatReactionsModule(plugin)
        modules["private-messages"] = PrivateMessagesModule(plugin)
        modules["ignore"] = IgnoreModule(plugin)
        modules["spy"] = SpyModule(plugin)
        modules["mentions"] = MentionsModule(plugin)
        modules["chat-bubbles"] = ChatBubblesModule(plugin)
        modules["auto-broadcast"] = AutoBroadcastModule(plugin)
        modules["death-messages"] = DeathMessagesModule(plugin)
        modules["joins"] = JoinsModule(plugin)
        modules["roleplay-commands"] = RoleplayCommandsModule(plugin)
        modules["staff-chat"] = StaffChatModule(plugin)
        modules["hover-messages"] = HoverMessagesModule(plugin)
        modules["placeholders"] = PlaceholdersModule(plugin)
        modules["chat-functions"] = ChatFunctionsModule(plugin)
        modules["anti-advertising"] = AntiAdvertisingModule(plugin)
        modules["caps-filter"] = CapsFilterModule(plugin)
        modules["word-filter"] = WordFilterModule(plugin)
        modules["chatbot"] = ChatBotModule(plugin)
        // The games module comes from a separate package, but it is keyed like the others and
        // defaults to off.
        modules["games"] = GamesModule(plugin)
        modules["anti-spam"] = AntiSpamModule(plugin)
        modules["anti-unicode"] = AntiUnicodeModule(plugin)
        modules["blocked-commands"] = BlockedCommandsModule(plugin)
        modules["broadcast"] = BroadcastModule(plugin)
        modules["warning"] = WarningModule(plugin)
        modules["chat-radius"] = ChatRadiusModule(plugin)
        modules["per-world-chat"] = PerWorldChatModule(plugin)
        modules["mute-chat"] = MuteChatModule(plugin)
        modules["command-spy"] = CommandSpyModule(plugin)
        modules["logs"] = LogsModule(plugin)
        modules["player-list"] = PlayerListModule(plugin)
        modules["rules"] = RulesModule(plugin)
        modules["ping-command"] = PingModule(plugin)
    }

    /**
     * Unknown names fall back to false, so only keys listed above can default to on. For example,
     * defaultEnabled("chat-format") is true, defaultEnabled("mentions") is false and
     * defaultEnabled("missing") is false.
     */
    fun defaultEnabled(name: String): Boolean = defaultModuleStates[name] ?: false
}
