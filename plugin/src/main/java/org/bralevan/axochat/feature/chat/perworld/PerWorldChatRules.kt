/*
 * Decides, per world, which players receive a chat message and which format it uses, based on the
 * "per-world-chat" config section and module switch. resolveGroup scans "grouped-worlds" in key
 * order and returns the first group that lists the world. recipientPredicate, resolveFormat and
 * resolveGroupKey all build on that lookup. filterRecipients applies the predicate in place to a
 * recipient collection, and config is read again on each call.
 */
package org.bralevan.axochat.feature.chat.perworld

import org.bralevan.axochat.AxoChat
import org.bukkit.entity.Player

object PerWorldChatRules {

    @JvmStatic
    fun filterRecipients(plugin: AxoChat?, sender: Player?, recipients: MutableCollection<*>?) {
        // A null sender or collection leaves the recipients untouched.
        if (sender == null || recipients == null) return

        val accepts = recipientPredicate(plugin, sender)
        val iterator = recipients.iterator()
        while (iterator.hasNext()) {
            // Entries that are not Player objects are skipped and stay in the collection.
            val receiver = iterator.next() as? Player ?: continue
            if (!accepts(receiver)) {
                // Removing through the iterator keeps the loop valid, but the collection must
                // support remove.
                iterator.remove()
            }
        }
    }

    fun recipientPredicate(plugin: AxoChat?, sender: Player): (Player) -> Boolean {
        // A disabled module, a missing manager or a sender with the bypass permission gives an
        // accept-all predicate.
        if (plugin?.moduleManager == null || !plugin.moduleManager.isModuleEnabled("per-world-chat")
            || sender.hasPermission("axochat.perworldchat.bypass")
        ) return { true }

        val senderWorld = sender.world.name
        val match = resolveGroup(plugin, senderWorld)
        // Worlds outside any group only talk to themselves
        val allowedWorlds = match?.worlds?.toSet() ?: setOf(senderWorld)

        // Receivers with the bypass permission always pass. For example, a sender in "nether"
        // grouped with "world" reaches players in either world.
        return { receiver ->
            receiver.hasPermission("axochat.perworldchat.bypass") ||
                receiver.world.name in allowedWorlds
        }
    }

    @JvmStatic
    fun resolveFormat(plugin: AxoChat?, player: Player?): String? {
        if (plugin == null || player == null) return null
        if (plugin.moduleManager == null || !plugin.moduleManager.isModuleEnabled("per-world-chat")) {
            return null
        }

        val section = plugin.configManager.config.getConfigurationSection("per-world-chat") ?: return null
        val match = resolveGroup(plugin, player.world.name)
        // The group's own format takes priority, and a null or blank value falls back to "format".
        var format = match?.let { section.getString("group-formats.${it.key}") }
        if (format.isNullOrBlank()) {
            format = section.getString("format")
        }
        if (format.isNullOrBlank()) return null

        val group = match?.key ?: player.world.name
        // The blank check above guarantees a value here. For example, "[%world_group%]" for an
        // ungrouped world "mine" becomes "[mine]".
        return format!!
            .replace("%world_name%", player.world.name, ignoreCase = false)
            .replace("%world_group%", group, ignoreCase = false)
    }

    @JvmStatic
    fun resolveGroupKey(plugin: AxoChat?, worldName: String?): String? {
        return resolveGroup(plugin, worldName)?.key
    }

    private fun resolveGroup(plugin: AxoChat?, worldName: String?): GroupMatch? {
        if (plugin == null || plugin.configManager == null || worldName.isNullOrBlank()) return null

        val groups = plugin.configManager.config
            .getConfigurationSection("per-world-chat.grouped-worlds") ?: return null

        // If a world appears in several groups, the first matching key wins.
        for (key in groups.getKeys(false)) {
            // A group is either a section with a "worlds" list or a plain list
            val worlds = if (groups.isConfigurationSection(key)) {
                groups.getConfigurationSection(key)!!.getStringList("worlds")
            } else {
                groups.getStringList(key)
            }
            if (worlds.contains(worldName)) {
                return GroupMatch(key, worlds)
            }
        }
        return null
    }

    private data class GroupMatch(val key: String, val worlds: List<String>)
}
