/*
 * Turns MiniMessage markup into Adventure components and delivers them to players, the console,
 * titles, action bars, death messages and item metadata. A one-time class probe sets isPaper. When
 * it is true, each delivery first tries the matching Paper method by reflection. If that method is
 * missing or throws, delivery drops to Bungee components via spigot(), then to section-sign legacy
 * strings. Item names and lore are always stored as legacy strings, and names read back use the
 * same legacy serializer, so writes and reads share one format.
 */
package org.bralevan.axochat.core.text

import java.time.Duration
import java.util.Locale

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.bungeecord.BungeeComponentSerializer
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import net.kyori.adventure.title.Title
import net.md_5.bungee.api.ChatMessageType

import org.bukkit.Bukkit
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.ItemMeta

/**
 * Small helper facade for text handling.
 *
 * Parses MiniMessage, then delivers through Paper's component methods when available,
 * falling back to Bungee components or legacy strings on non-Paper servers.
 */
object Text {
    /**
     * Computed once when the object initialises: true only if the Paper adventure bridge class
     * loads, and any throwable from the lookup yields false.
     */
    @JvmField
    val isPaper: Boolean = runCatching {
        Class.forName("io.papermc.paper.adventure.PaperAdventure")
        true
    }.getOrDefault(false)

    private val miniMessage: MiniMessage = MiniMessage.miniMessage()
    private val plainSerializer: PlainTextComponentSerializer = PlainTextComponentSerializer.plainText()
    /**
     * Every legacy string written or read in this object goes through this serializer, with the
     * section sign and the repeated-character hex format, so round trips match.
     */
    private val legacySerializer: LegacyComponentSerializer = LegacyComponentSerializer.builder()
        .character('\u00A7')
        .hexColors()
        .useUnusualXRepeatedCharacterHexFormat()
        .build()

    @JvmStatic
    fun parse(input: String?): Component {
        // Null and empty input both give an empty component instead of reaching the parser.
        if (input.isNullOrEmpty()) return Component.empty()
        return miniMessage.deserialize(input)
    }

    @JvmStatic
    fun toPlain(component: Component?): String {
        // A null component becomes the empty string rather than throwing.
        return component?.let { plainSerializer.serialize(it) } ?: ""
    }

    @JvmStatic
    fun toLegacy(component: Component?): String {
        return component?.let { legacySerializer.serialize(it) } ?: ""
    }

    @JvmStatic
    fun send(sender: CommandSender?, component: Component?) {
        if (sender == null || component == null) return
        if (sender is Player) {
            sendPlayer(sender, component)
        } else {
            // Non-player senders, such as the console, receive the legacy string form.
            sender.sendMessage(toLegacy(component))
        }
    }

    @JvmStatic
    fun send(sender: CommandSender?, message: String?) {
        // Empty text sends nothing, not even a blank line.
        if (sender == null || message.isNullOrEmpty()) return
        send(sender, parse(message))
    }

    @JvmStatic
    private fun sendPlayer(player: Player, component: Component) {
        // The reflective call returns false when the method is absent or throws, so the Bungee
        // path runs instead.
        if (isPaper && invokePaperPlayerMethod(player, "sendMessage", Component::class.java, component)) {
            return
        }
        try {
            player.spigot().sendMessage(*BungeeComponentSerializer.get().serialize(component))
        } catch (_: Throwable) {
            // Any failure on the Bungee path falls back to the plain legacy sendMessage.
            player.sendMessage(toLegacy(component))
        }
    }

    @JvmStatic
    fun sendActionBar(player: Player?, component: Component?) {
        if (player == null || component == null) return
        if (isPaper && invokePaperPlayerMethod(player, "sendActionBar", Component::class.java, component)) {
            return
        }
        try {
            player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                *BungeeComponentSerializer.get().serialize(component)
            )
        } catch (_: Throwable) {
            // This second fallback rebuilds Bungee components from the legacy string. If it also
            // fails, the text arrives as an ordinary chat line rather than in the action bar.
            try {
                player.spigot().sendMessage(
                    ChatMessageType.ACTION_BAR,
                    *net.md_5.bungee.api.chat.TextComponent.fromLegacyText(toLegacy(component))
                )
            } catch (_: Throwable) {
                player.sendMessage(toLegacy(component))
            }
        }
    }

    @JvmStatic
    fun sendTitle(
        player: Player?,
        title: Component?,
        subtitle: Component?,
        fadeInTicks: Int = 10,
        stayTicks: Int = 40,
        fadeOutTicks: Int = 10
    ) {
        if (player == null) return
        // A missing part becomes an empty component, so only the part that was given shows.
        val safeTitle = title ?: Component.empty()
        val safeSubtitle = subtitle ?: Component.empty()
        if (isPaper) {
            runCatching {
                // Each tick converts to 50 ms, so the defaults 10/40/10 give a 0.5 s fade-in, a 2
                // s stay and a 0.5 s fade-out.
                val times = Title.Times.times(
                    Duration.ofMillis(fadeInTicks * 50L),
                    Duration.ofMillis(stayTicks * 50L),
                    Duration.ofMillis(fadeOutTicks * 50L)
                )
                val paperTitle = Title.title(safeTitle, safeSubtitle, times)
                // runCatching is inline, so this return leaves sendTitle itself. An exception or a
                // false result falls through to the legacy sendTitle below.
                if (invokePaperPlayerMethod(player, "showTitle", Title::class.java, paperTitle)) return
            }
        }
        player.sendTitle(toLegacy(safeTitle), toLegacy(safeSubtitle), fadeInTicks, stayTicks, fadeOutTicks)
    }

    @JvmStatic
    fun broadcast(component: Component?) {
        if (component == null) return
        // Each online player goes through send, and then the console gets one copy as a legacy
        // string.
        Bukkit.getOnlinePlayers().forEach { send(it, component) }
        send(Bukkit.getConsoleSender(), component)
    }

    @JvmStatic
    fun setDeathMessage(event: PlayerDeathEvent, component: Component?) {
        if (component == null) return
        // The generic invoke is used because the target is the event, not a player. On failure,
        // the legacy deathMessage property is set.
        if (isPaper && invoke(event, "deathMessage", Component::class.java, component)) {
            return
        }
        event.deathMessage = toLegacy(component)
    }

    @JvmStatic
    fun setDisplayName(meta: ItemMeta?, component: Component?) {
        if (meta == null || component == null) return
        @Suppress("DEPRECATION")
        meta.setDisplayName(toLegacy(component))
    }

    @JvmStatic
    fun setLore(meta: ItemMeta?, lines: List<Component?>?) {
        if (meta == null || lines == null) return
        @Suppress("DEPRECATION")
        meta.lore = lines.map { toLegacy(it) }
    }

    @JvmStatic
    fun getItemDisplayName(item: ItemStack?): String {
        if (item == null) return ""
        val meta = if (item.hasItemMeta()) item.itemMeta else null
        if (meta != null) {
            @Suppress("DEPRECATION")
            if (meta.hasDisplayName()) return meta.displayName
        }
        // Without a custom name, the material name is made readable, so DIAMOND_SWORD becomes
        // "diamond sword".
        return item.type.name.lowercase(Locale.ROOT).replace('_', ' ')
    }

    /**
     * The item's own display name as a component, or null when it has none (no material fallback).
     */
    @JvmStatic
    fun getItemNameComponent(item: ItemStack?): Component? {
        val meta = if (item != null && item.hasItemMeta()) item.itemMeta else null
        @Suppress("DEPRECATION")
        if (meta == null || !meta.hasDisplayName()) return null
        @Suppress("DEPRECATION")
        return legacySerializer.deserialize(meta.displayName)
    }

    @JvmStatic
    fun getPlayerDisplayName(player: Player?): String {
        if (player == null) return ""
        return player.displayName
    }

    /**
     * Looks up a public method on the runtime class by exact name and single parameter type. A
     * missing method, an access error or an exception from the invoked method all return false.
     */
    private fun invokePaperPlayerMethod(player: Player, name: String, parameterType: Class<*>, value: Any): Boolean {
        return try {
            player.javaClass.getMethod(name, parameterType).invoke(player, value)
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Works the same way as invokePaperPlayerMethod, but for any target object.
     */
    private fun invoke(target: Any, name: String, parameterType: Class<*>, value: Any): Boolean {
        return try {
            target.javaClass.getMethod(name, parameterType).invoke(target, value)
            true
        } catch (_: Throwable) {
            false
        }
    }
}
