/*
 * Picks the chat format string for a player and reports which source supplied it. reload() reads
 * the config into volatile fields: the global format with its path, and an unmodifiable map of
 * group formats. resolve() reads those fields on every call and tries per-world, then channel,
 * then configured group, then global. Group selection asks LuckPerms for the player's primary and
 * inherited groups, keeps the groups whose match mode fits, and ranks them. Until reload() runs,
 * groups are empty and the fallback format applies.
 */
package org.bralevan.axochat.manager

import java.util.Collections
import java.util.Locale
import java.util.logging.Level
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.command.ChannelCommand
import org.bralevan.axochat.listener.PerWorldChatListener
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.entity.Player

/**
 * Resuelve formatos de chat desde `config.yml`.
 *
 * Orden global:
 * 1. PerWorld
 * 2. Canales
 * 3. Grupos configurados (grupo primario, heredados de LuckPerms o permiso)
 * 4. Formato global
 */
class ChatFormatResolver(
    private val plugin: AxoChat
) {

    private companion object {
        /**
         * Used when no config is loaded, or when neither global format key holds a non-blank
         * string.
         */
        const val FALLBACK_FORMAT = "<gray>%player_name% » %message%</gray>"
    }

    /**
     * Each field is reassigned as a whole and never changed in place; configuredGroups always
     * holds an unmodifiable map.
     */
    @Volatile var globalFormatPath: String = "Chat.Format"
        private set
    @Volatile var globalFormat: String = FALLBACK_FORMAT
        private set
    @Volatile var configuredGroups: Map<String, ChatFormatManager.ConfiguredGroupFormat> = emptyMap()
        private set

    fun reload() {
        // With no config loaded, everything resets, and the path is reported as "fallback" instead
        // of a real key.
        val config = plugin.configManager.config ?: run {
            globalFormat = FALLBACK_FORMAT
            globalFormatPath = "fallback"
            configuredGroups = emptyMap()
            return
        }

        // "Chat.Format" is tried before "chat.format", and blank values are skipped; if both are
        // absent, the path becomes "fallback".
        val global = firstString(config, FALLBACK_FORMAT, "Chat.Format", "chat.format")
        globalFormatPath = global.path
        globalFormat = global.value

        // All three section spellings load into one linked map under lowercased keys, so a later
        // section overrides an earlier one. "VIP" in chat.groups and "vip" in Chat.Groups give the
        // Chat.Groups entry, but it keeps the first entry's position, which counts for
        // declaration-order ties.
        val loadedGroups = linkedMapOf<String, ChatFormatManager.ConfiguredGroupFormat>()
        loadGroupFormats(config.getConfigurationSection("chat.groups"), "chat.groups", loadedGroups)
        loadGroupFormats(config.getConfigurationSection("chat.Groups"), "chat.Groups", loadedGroups)
        loadGroupFormats(config.getConfigurationSection("Chat.Groups"), "Chat.Groups", loadedGroups)
        configuredGroups = Collections.unmodifiableMap(loadedGroups)
    }

    fun resolve(player: Player?): ChatFormatManager.ResolvedChatFormat {
        if (player == null) {
            return ChatFormatManager.ResolvedChatFormat(globalFormat, ChatFormatManager.FormatSource.GLOBAL, null)
        }

        // The group key comes from the world name, not from the player's groups.
        val perWorldFormat = PerWorldChatListener.resolveFormat(plugin, player)
        if (perWorldFormat.isPresent()) {
            return ChatFormatManager.ResolvedChatFormat(
                perWorldFormat!!,
                ChatFormatManager.FormatSource.PER_WORLD,
                PerWorldChatListener.resolveGroupKey(plugin, player.world.name)
            )
        }

        // A channel format is returned only if it is non-blank; otherwise resolution falls through
        // to groups.
        resolveChannelFormat(player)?.let {
            return ChatFormatManager.ResolvedChatFormat(
                it,
                ChatFormatManager.FormatSource.CHANNEL,
                ChannelCommand.getActiveChannel(plugin, player.uniqueId)
            )
        }

        resolveConfiguredGroup(player)?.let {
            return ChatFormatManager.ResolvedChatFormat(it.format(), ChatFormatManager.FormatSource.GROUP, it.key())
        }

        return ChatFormatManager.ResolvedChatFormat(globalFormat, ChatFormatManager.FormatSource.GLOBAL, null)
    }

    fun resolveFormat(player: Player?): String = resolve(player).format()
    fun clearCache() = Unit

    /**
     * The copy keeps configuration order because it is collected into a linked map.
     */
    fun getGroupFormats(): Map<String, String> =
        configuredGroups.mapValues { it.value.format() }.toMap(linkedMapOf()).let(Collections::unmodifiableMap)

    fun getConfiguredGroupCount(): Int = configuredGroups.size
    fun hasConfiguredGroups(): Boolean = configuredGroups.isNotEmpty()
    /**
     * PRIMARY and INHERITED modes compare against LuckPerms group data; only PERMISSION groups can
     * match without it.
     */
    fun requiresLuckPermsForConfiguredGroups(): Boolean = configuredGroups.values.any { it.matchMode() != ChatFormatManager.GroupMatchMode.PERMISSION }

    private fun resolveConfiguredGroup(player: Player): ChatFormatManager.ConfiguredGroupFormat? {
        // Returning early skips the LuckPerms lookup when no groups are configured.
        if (configuredGroups.isEmpty()) return null

        val luckPermsGroups = resolveLuckPermsGroups(player)
        var best: GroupCandidate? = null
        // Every group advances order, including non-matching ones, so order is the group's
        // position in configuredGroups.
        var order = 0
        for (group in configuredGroups.values) {
            val match = matches(player, group, luckPermsGroups)
            if (!match.matches) {
                order++
                continue
            }
            // Without an explicit priority, the LuckPerms weight is used, or 0 if the player does
            // not inherit the group. Example: "vip" has no priority and weight 10, and "staff" has
            // priority 5, so "vip" wins.
            val candidate = GroupCandidate(group, group.priority() ?: luckPermsGroups.weight(group.key()), match.specificity, order)
            if (best == null || candidate.isBetterThan(best)) best = candidate
            order++
        }
        return best?.group
    }

    private fun matches(
        player: Player,
        group: ChatFormatManager.ConfiguredGroupFormat,
        luckPermsGroups: LuckPermsGroupContext
    ): GroupMatch = when (group.matchMode()) {
        // Specificity is 3 for PRIMARY, 2 or 1 for INHERITED depending on whether the group is the
        // primary one, and 0 for PERMISSION, which only matters when priorities tie.
        ChatFormatManager.GroupMatchMode.PRIMARY -> GroupMatch(group.key() == luckPermsGroups.primaryGroup, 3)
        ChatFormatManager.GroupMatchMode.INHERITED -> {
            val primary = group.key() == luckPermsGroups.primaryGroup
            GroupMatch(primary || luckPermsGroups.inheritedGroupWeights.containsKey(group.key()), if (primary) 2 else 1)
        }
        // A group with no non-blank permission can never match in this mode.
        ChatFormatManager.GroupMatchMode.PERMISSION -> GroupMatch(group.permission().isPresent() && player.hasPermission(group.permission()), 0)
    }

    private fun resolveLuckPermsGroups(player: Player): LuckPermsGroupContext {
        val dependencyManager = plugin.dependencyManager
        // An empty context has primary group "", so PRIMARY and INHERITED groups fail and only
        // permission groups can match.
        if (dependencyManager == null || !dependencyManager.hasLuckPerms()) return LuckPermsGroupContext.empty()

        return try {
            val api = dependencyManager.luckPerms!!
            // An already loaded user is preferred; otherwise the player adapter is asked; if
            // neither gives a user, the context is empty.
            val user = api.userManager.getUser(player.uniqueId) ?: api.getPlayerAdapter(Player::class.java).getUser(player)
                ?: return LuckPermsGroupContext.empty()
            val inherited = mutableMapOf<String, Int>()
            for (group in user.getInheritedGroups(user.queryOptions)) {
                // Inherited names are normalized the same way as config keys so the lookups line
                // up, and a missing weight counts as 0.
                inherited[normalizeGroupKey(group.name)] = group.weight.orElse(0)
            }
            LuckPermsGroupContext(normalizeGroupKey(user.primaryGroup), Collections.unmodifiableMap(inherited))
        } catch (exception: RuntimeException) {
            // The failure is logged at FINE and resolution goes on with an empty context instead
            // of failing the chat event.
            plugin.logger.log(Level.FINE, "No se pudieron resolver los grupos de ${player.name}", exception)
            LuckPermsGroupContext.empty()
        }
    }

    private fun resolveChannelFormat(player: Player): String? {
        if (!ChannelCommand.isChannelSystemActive(plugin)) return null
        val activeChannel = ChannelCommand.getActiveChannel(plugin, player.uniqueId) ?: return null
        // The format is read from channels.<active channel>.format.
        val format = plugin.configManager.config.getString("channels.$activeChannel.format")
        return format?.takeIf { it.isPresent() }
    }

    private fun loadGroupFormats(section: ConfigurationSection?, sectionPath: String, target: MutableMap<String, ChatFormatManager.ConfiguredGroupFormat>) {
        if (section == null) return
        // Only direct children are read; each normalized key is stored only if readGroupFormat
        // returns a format.
        for (rawKey in section.getKeys(false)) {
            val key = normalizeGroupKey(rawKey)
            readGroupFormat(section, sectionPath, rawKey, key)?.let { target[key] = it }
        }
    }

    private fun readGroupFormat(section: ConfigurationSection, sectionPath: String, rawKey: String, key: String): ChatFormatManager.ConfiguredGroupFormat? {
        val path = "$sectionPath.$rawKey"
        val groupSection = section.getConfigurationSection(rawKey)
        if (groupSection == null) {
            val format = section.getString(rawKey)
            // A plain string value such as vip: "<gold>..." becomes a PRIMARY group with no
            // priority and no permission, marked valid.
            return if (format.isPresent()) ChatFormatManager.ConfiguredGroupFormat(key, format!!, null, ChatFormatManager.GroupMatchMode.PRIMARY, null, true, path) else null
        }
        // A group section without a non-blank Format or format is skipped entirely.
        val format = firstPresentString(groupSection, "Format", "format") ?: return null
        val priority = firstInteger(groupSection, "Priority", "priority")
        val matchValue = firstPresentString(groupSection, "Match", "match")
        val matchMode = matchModeFromConfig(matchValue)
        val permission = firstPresentString(groupSection, "Permission", "permission")
        // validMatch is false when a Match value was given but equals no mode's configValue; the
        // mode then falls back to PRIMARY.
        val validMatch = !matchValue.isPresent() || matchMode.configValue().equals(matchValue!!.trim(), ignoreCase = true)
        return ChatFormatManager.ConfiguredGroupFormat(key, format, priority, matchMode, permission, validMatch, path)
    }

    private fun firstPresentString(section: ConfigurationSection, vararg paths: String): String? = paths.firstNotNullOfOrNull { section.getString(it).takeIf { value -> value.isPresent() } }
    /**
     * The first key that exists wins even if its value is not an integer, and Bukkit's getInt then
     * returns 0.
     */
    private fun firstInteger(section: ConfigurationSection, vararg paths: String): Int? = paths.firstOrNull(section::contains)?.let(section::getInt)
    private fun firstString(config: FileConfiguration, fallback: String, vararg paths: String): ConfigValue = paths.firstNotNullOfOrNull { path -> config.getString(path)?.takeIf { it.isPresent() }?.let { ConfigValue(path, it) } } ?: ConfigValue("fallback", fallback)
    private fun matchModeFromConfig(value: String?): ChatFormatManager.GroupMatchMode = if (!value.isPresent()) ChatFormatManager.GroupMatchMode.PRIMARY else ChatFormatManager.GroupMatchMode.entries.firstOrNull { it.configValue().equals(value!!.trim(), ignoreCase = true) } ?: ChatFormatManager.GroupMatchMode.PRIMARY
    /**
     * null becomes an empty string.
     */
    private fun normalizeGroupKey(groupKey: String?): String = groupKey?.trim()?.lowercase(Locale.ROOT).orEmpty()
    private fun String?.isPresent(): Boolean = this != null && isNotBlank()

    private data class ConfigValue(val path: String, val value: String)
    private data class LuckPermsGroupContext(val primaryGroup: String, val inheritedGroupWeights: Map<String, Int>) {
        fun weight(groupKey: String): Int = inheritedGroupWeights[groupKey] ?: 0
        companion object { fun empty(): LuckPermsGroupContext = LuckPermsGroupContext("", emptyMap()) }
    }
    private data class GroupMatch(val matches: Boolean, val specificity: Int)
    private data class GroupCandidate(val group: ChatFormatManager.ConfiguredGroupFormat, val effectivePriority: Int, val specificity: Int, val declarationOrder: Int) {
        /**
         * Higher priority wins first, then higher specificity, then earlier declaration. With
         * equal priority 0, PRIMARY (3) beats PERMISSION (0); two equal PRIMARY groups go to the
         * earlier one.
         */
        fun isBetterThan(other: GroupCandidate): Boolean {
            if (effectivePriority != other.effectivePriority) return effectivePriority > other.effectivePriority
            if (specificity != other.specificity) return specificity > other.specificity
            return declarationOrder < other.declarationOrder
        }
    }
}
