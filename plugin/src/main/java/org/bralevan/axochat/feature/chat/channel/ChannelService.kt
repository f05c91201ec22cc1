/*
 * Keeps each player's chosen chat channel in a concurrent map and looks up channel names in the
 * "channels" config section without regard to case. The system counts as configured when the
 * config exists, the "chat-radius" module is configured on, and the section has at least one key.
 * It is active only when that module is also enabled at runtime. getActiveChannel checks a stored
 * choice against the current config before falling back, executeCommand stores choices, complete
 * suggests names, and synchronizeConfiguration removes choices that no longer resolve.
 */
package org.bralevan.axochat.feature.chat.channel

import java.util.Collections
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import kotlin.jvm.JvmStatic

import net.kyori.adventure.text.minimessage.MiniMessage

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.command.CommandSender
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Player

object ChannelService {
    /**
     * Keys are player UUIDs and values are lowercased channel names; entries are removed only by
     * synchronizeConfiguration or clearSelections.
     */
    private val playerChannels: MutableMap<UUID?, String> = ConcurrentHashMap<UUID?, String>()
    private val miniMessage = MiniMessage.miniMessage()

    @JvmStatic
    fun isChannelSystemConfigured(plugin: AxoChat?): Boolean {
        if (plugin == null || plugin.configManager == null || plugin.configManager.config == null) {
            return false
        }
        val moduleManager = plugin.moduleManager ?: return false
        if (!moduleManager.isModuleConfiguredEnabled("chat-radius")) {
            return false
        }
        val section = plugin.configManager.config.getConfigurationSection("channels")
        // getKeys(false) lists only direct children, so a section that is present but empty counts
        // as not configured.
        return section != null && !section.getKeys(false).isEmpty()
    }

    @JvmStatic
    fun isChannelSystemActive(plugin: AxoChat?): Boolean {
        if (!isChannelSystemConfigured(plugin)) {
            return false
        }
        // The non-null assertion holds because the configured check already returned false for a
        // null plugin.
        val moduleManager = plugin!!.moduleManager
        return moduleManager != null && moduleManager.isModuleEnabled("chat-radius")
    }

    @JvmStatic
    fun getActiveChannel(plugin: AxoChat, playerId: UUID): String? {
        if (!isChannelSystemActive(plugin)) {
            return null
        }

        val selected = playerChannels.get(playerId)
        // A stored choice whose channel has been removed from the config is skipped here instead
        // of being returned.
        if (selected != null && hasChannel(plugin, selected)) {
            return selected
        }

        // Fall back to the configured default, then to the first defined channel
        val configured = plugin.configManager.config.getString("chat-radius.default-channel", "global")!!.lowercase(Locale.ROOT)
        if (hasChannel(plugin, configured)) {
            return configured
        }

        val section = plugin.configManager.config.getConfigurationSection("channels")
        if (section != null) {
            // Takes the first key in the section's iteration order, lowercased to match the stored
            // form.
            val first = section.getKeys(false).firstOrNull()
            if (first != null) {
                return first.lowercase(Locale.ROOT)
            }
        }
        return "global"
    }

    @JvmStatic
    fun getChannelSection(plugin: AxoChat, playerId: UUID): ConfigurationSection? {
        val channel = getActiveChannel(plugin, playerId) ?: return null
        return getChannelSection(plugin, channel)
    }

    @JvmStatic
    fun getChannelSection(plugin: AxoChat, channelName: String?): ConfigurationSection? {
        if (channelName == null || channelName.isBlank()) {
            return null
        }
        // Uses the key's real casing from the config, so the input "global" reaches a section
        // written as "Global".
        val key = resolveChannelKey(plugin, channelName) ?: return null
        return plugin.configManager.config.getConfigurationSection("channels." + key)
    }

    @JvmStatic
    fun getChannelNames(plugin: AxoChat): List<String> {
        if (!isChannelSystemConfigured(plugin)) {
            return emptyList()
        }
        val section = plugin.configManager.config.getConfigurationSection("channels")
        if (section == null) {
            return emptyList()
        }
        // Names are lowercased and then sorted, so the keys "Staff" and "global" are listed as
        // ["global", "staff"].
        val names = section.getKeys(false)
            .map { value: String -> value.lowercase(Locale.ROOT) }
            .sorted()
        return Collections.unmodifiableList(names)
    }

    /**
     * Each channel mapped to the aliases listed under its command-bindings, lowercased; ChatRadiusModule
     * registers one /channel-<name> shortcut per entry.
     */
    @JvmStatic
    fun getCommandBindings(plugin: AxoChat): Map<String, List<String>> {
        val bindings = LinkedHashMap<String, List<String>>()
        for (channel in getChannelNames(plugin)) {
            // A missing channel section gives an empty alias list; [" Help ", "", "help"] becomes
            // ["help"] after blank removal, trimming and deduplication.
            val aliases = getChannelSection(plugin, channel)?.getStringList("command-bindings").orEmpty()
            bindings[channel] = aliases.filter { it.isNotBlank() }.map { it.trim().lowercase(Locale.ROOT) }.distinct()
        }
        // Channels without aliases still get an entry with an empty list, in the sorted order of
        // getChannelNames.
        return Collections.unmodifiableMap(bindings)
    }

    @JvmStatic
    fun synchronizeConfiguration(plugin: AxoChat) {
        if (!isChannelSystemConfigured(plugin)) {
            // When the system is not configured, every selection is dropped.
            playerChannels.clear()
            return
        }
        // Otherwise only selections whose channel no longer resolves are removed, and valid
        // selections are kept.
        playerChannels.entries.removeIf { entry: MutableMap.MutableEntry<UUID?, String>? -> !hasChannel(plugin, entry!!.value) }
    }

    @JvmStatic
    fun clearSelections() {
        playerChannels.clear()
    }

    @JvmStatic
    fun executeCommand(plugin: AxoChat, sender: CommandSender, args: Array<String>): Boolean {
        // The checks run in a fixed order: player, active system, permission, then argument. Each
        // failure answers the sender, and every branch returns true.
        val player = sender as? Player
        if (player == null) {
            Text.send(sender, plugin.languageManager.getMessage(sender, "player-only") ?: "player-only")
            return true
        }
        if (!isChannelSystemActive(plugin)) {
            send(player, plugin.languageManager.getMessage(player, "commands.channel.disabled", "<red>El sistema de canales esta desactivado.</red>")
                ?: "<red>El sistema de canales esta desactivado.</red>")
            return true
        }
        if (!player.hasPermission("axochat.channel")) {
            send(player, plugin.languageManager.getMessage(player, "no-permission") ?: "no-permission")
            return true
        }
        if (args.isEmpty()) {
            send(player, plugin.languageManager.getMessage(player, "commands.channel.usage") ?: "commands.channel.usage")
            return true
        }

        // Only the first argument is read; any extra arguments are ignored.
        val channel = args[0].lowercase(Locale.ROOT)
        if (!hasChannel(plugin, channel)) {
            send(player, plugin.languageManager.getMessage(player, "commands.channel.not-found") ?: "commands.channel.not-found")
            return true
        }

        // Stored lowercased, as getChannelNames lists the channels.
        playerChannels.put(player.uniqueId, channel)
        // If no message is found, the key text itself is sent, with %channel% replaced by the
        // lowercased name.
        send(player, (plugin.languageManager.getMessage(player, "commands.channel.switch-success") ?: "commands.channel.switch-success")
            .replace("%channel%", channel))
        return true
    }

    @JvmStatic
    fun complete(plugin: AxoChat, sender: CommandSender, args: Array<String>): List<String> {
        // Suggests names only for the first argument, matching by prefix: "G" becomes "g" and
        // offers "global".
        if (!isChannelSystemActive(plugin) || args.size != 1) {
            return emptyList()
        }
        val prefix = args[0].lowercase(Locale.ROOT)
        return Collections.unmodifiableList(
            getChannelNames(plugin)
                .filter { value: String -> value.startsWith(prefix) }
        )
    }

    /**
     * Matches the name regardless of case, so "Global" and "global" look up the same section.
     */
    private fun hasChannel(plugin: AxoChat, channelName: String?): Boolean {
        val key = channelName?.let { resolveChannelKey(plugin, it) } ?: return false
        // The resolved key must point to a section, so a channel written as a plain value, such as
        // "channels.foo: 5", does not count.
        return plugin.configManager.config.isConfigurationSection("channels." + key)
    }

    private fun resolveChannelKey(plugin: AxoChat, channelName: String): String? {
        val section = plugin.configManager.config.getConfigurationSection("channels") ?: return null
        val wanted = channelName.lowercase(Locale.ROOT)
        // If several keys differ only in case, the first one in iteration order wins.
        return section.getKeys(false).firstOrNull { it.lowercase(Locale.ROOT) == wanted }
    }

    private fun send(player: Player, message: String) {
        // Every reply is parsed by MiniMessage, so tags such as <red> in language messages are
        // rendered as formatting.
        Text.send(player, miniMessage.deserialize(message))
    }
}
