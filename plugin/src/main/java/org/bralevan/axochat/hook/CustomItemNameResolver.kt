/*
 * Builds a MiniMessage string naming an item stack. The stack's own name component is tried first,
 * then each custom-item plugin that is installed and enabled, in a fixed order, and last the
 * material name. The plugins are queried through reflection, with classes loaded from each
 * plugin's own class loader. Reflection, runtime and linkage failures are caught per plugin,
 * warned about once per plugin name, and the next plugin is tried.
 */
package org.bralevan.axochat.hook

import java.util.Optional
import java.util.concurrent.ConcurrentHashMap

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bukkit.entity.Player
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.Plugin

internal class CustomItemNameResolver(private val plugin: AxoChat) {

    /**
     * Each plugin name is added on its first failure; add returns false for repeats, so each
     * plugin logs at most one warning per resolver.
     */
    private val warnedProviders = ConcurrentHashMap.newKeySet<String>()

    @JvmOverloads
    fun resolve(item: ItemStack, player: Player? = null): String {
        val name = Text.getItemNameComponent(item)
            ?: resolveProviderName(item, player)
            ?: Component.text(item.type.name.lowercase().replace('_', ' '))
        return MINI_MESSAGE.serialize(name)
    }

    private fun resolveProviderName(item: ItemStack, player: Player?): Component? {
        PROVIDERS.forEach { providerName ->
            val provider = plugin.server.pluginManager.getPlugin(providerName) ?: return@forEach
            if (!provider.isEnabled) return@forEach

            try {
                // Any name other than ItemsAdder or Nexo goes to CraftEngine, which matches only
                // because PROVIDERS holds exactly these three.
                val name = when (providerName) {
                    "ItemsAdder" -> itemsAdderName(provider, item)
                    "Nexo" -> nexoName(provider, item)
                    else -> craftEngineName(provider, item, player)
                }
                // The first non-null name wins and ends the loop; a null result moves on to the
                // next plugin in PROVIDERS order.
                if (name != null) return name
            } catch (exception: ReflectiveOperationException) {
                warn(providerName, exception)
            } catch (exception: RuntimeException) {
                warn(providerName, exception)
            } catch (exception: LinkageError) {
                // LinkageError covers plugin classes that are missing or incompatible at load
                // time; other Errors still propagate.
                warn(providerName, exception)
            }
        }
        return null
    }

    private fun itemsAdderName(provider: Plugin, item: ItemStack): Component? {
        val api = apiClass(provider, "dev.lone.itemsadder.api.CustomStack")
        val stack = api.getMethod("byItemStack", ItemStack::class.java).invoke(null, item) ?: return null
        // Older ItemsAdder versions have no Adventure-based itemName()
        val kyoriName = try {
            api.getMethod("itemName").invoke(stack) as? Component
        } catch (e: NoSuchMethodException) {
            null
        }
        if (kyoriName != null) return kyoriName
        val rawName = api.getMethod("getDisplayName").invoke(stack) as? String
        // A blank legacy name counts as no name, so later plugins still get a chance.
        if (rawName.isNullOrBlank()) return null
        // Parses section-sign colour codes into a component.
        return LEGACY.deserialize(rawName)
    }

    private fun nexoName(provider: Plugin, item: ItemStack): Component? {
        val api = apiClass(provider, "com.nexomc.nexo.api.NexoItems")
        val id = api.getMethod("idFromItem", ItemStack::class.java).invoke(null, item) as? String
        if (id.isNullOrBlank()) return null
        // Nexo yields an item builder, and the name is read from a freshly built stack of that id.
        val builder = api.getMethod("itemFromId", String::class.java).invoke(null, id) ?: return null
        val stack = builder.javaClass.getMethod("build").invoke(builder) as? ItemStack ?: return null
        return Text.getItemNameComponent(stack)
    }

    private fun craftEngineName(provider: Plugin, item: ItemStack, player: Player?): Component? {
        val api = apiClass(provider, "net.momirealms.craftengine.bukkit.api.CraftEngineItems")
        val id = api.getMethod("getCustomItemId", ItemStack::class.java).invoke(null, item) ?: return null
        // Prefer the name as the client would see it, then fall back to the item definition
        try {
            // Only reflective failures here are swallowed, falling through to the definition
            // lookup; other exceptions reach the catch in resolveProviderName.
            craftEngineClientName(provider, item, player)?.let { return it }
        } catch (e: ReflectiveOperationException) {
        }
        // getMethod matches on the exact runtime class of the id returned above, so byId must
        // declare that same parameter type.
        val definition = api.getMethod("byId", id.javaClass).invoke(null, id) ?: return null
        val stack = definition.javaClass.getMethod("buildBukkitItem").invoke(definition) as? ItemStack ?: return null
        return Text.getItemNameComponent(stack)
    }

    private fun craftEngineClientName(provider: Plugin, item: ItemStack, player: Player?): Component? {
        val manager = apiClass(provider, "net.momirealms.craftengine.bukkit.item.BukkitItemManager")
        val playerType = apiClass(provider, "net.momirealms.craftengine.core.entity.player.Player")
        val instance = manager.getMethod("instance").invoke(null) ?: return null
        val adaptedPlayer = player?.let {
            apiClass(provider, "net.momirealms.craftengine.bukkit.api.BukkitAdaptor")
                .getMethod("adapt", Player::class.java).invoke(null, it)
        }
        // A clone is passed, so the caller's stack is never handed to s2c; with no player, null is
        // passed as the player argument.
        val result = manager.getMethod("s2c", ItemStack::class.java, playerType)
            .invoke(instance, item.clone(), adaptedPlayer) as? Optional<*> ?: return null
        // An empty Optional or a non-ItemStack value gives null.
        val clientItem = result.orElse(null) as? ItemStack ?: return null
        return Text.getItemNameComponent(clientItem)
    }

    private fun apiClass(provider: Plugin, name: String): Class<*> =
        Class.forName(name, true, provider.javaClass.classLoader)

    private fun warn(provider: String, error: Throwable) {
        if (warnedProviders.add(provider)) {
            // For a failed reflective invoke the cause carries the plugin's own exception, so its
            // message is preferred.
            plugin.logger.warning("[item] No se pudo consultar $provider; se usara el nombre del objeto: ${error.cause?.message ?: error.message}")
        }
    }

    private companion object {
        /**
         * List order sets precedence when several plugins recognise the same item.
         */
        val PROVIDERS = listOf("ItemsAdder", "Nexo", "CraftEngine")
        val MINI_MESSAGE: MiniMessage = MiniMessage.miniMessage()
        val LEGACY: LegacyComponentSerializer = LegacyComponentSerializer.legacySection()
    }
}
