/*
 * Detects which optional companion plugins are enabled and looks up the LuckPerms and Vault
 * economy services through the Bukkit services manager. Nothing is detected until reload() runs,
 * so before that every flag is false and both services are null. Each call to reload() overwrites
 * every flag and service, so a plugin disabled since the last call stops being reported.
 */
package org.bralevan.axochat.hook

import net.luckperms.api.LuckPerms
import net.milkbowl.vault.economy.Economy
import org.bralevan.axochat.AxoChat
import org.bukkit.plugin.RegisteredServiceProvider

class DependencyManager(private val plugin: AxoChat) {
    var luckPerms: LuckPerms? = null
        private set
    var economy: Economy? = null
        private set
    private var vaultPluginAvailable: Boolean = false
    private var placeholderApiAvailable: Boolean = false
    private var luckPermsPluginAvailable: Boolean = false
    private var lifestealCoreAvailable: Boolean = false
    private var lifestealzAvailable: Boolean = false
    var economyProviderName: String = ""
        private set

    fun reload() {
        vaultPluginAvailable = plugin.server.pluginManager.isPluginEnabled("Vault")
        placeholderApiAvailable = plugin.server.pluginManager.isPluginEnabled("PlaceholderAPI")
        luckPermsPluginAvailable = plugin.server.pluginManager.isPluginEnabled("LuckPerms")
        lifestealCoreAvailable = plugin.server.pluginManager.isPluginEnabled("LifestealCore")
        lifestealzAvailable = plugin.server.pluginManager.isPluginEnabled("Lifestealz")

        // A service is looked up only when its plugin is enabled, and an enabled plugin with no
        // registered provider still leaves null, so hasLuckPerms() can be false while the plugin
        // is present.
        luckPerms = if (luckPermsPluginAvailable) resolve(LuckPerms::class.java) else null
        economy = if (vaultPluginAvailable) resolve(Economy::class.java) else null
        // With no economy the name is the empty string rather than null.
        economyProviderName = economy?.let(::safeEconomyName).orEmpty()
    }

    /**
     * Returns the provider of the registration for the given type, or null when none is
     * registered.
     */
    private fun <T> resolve(type: Class<T>): T? {
        val provider: RegisteredServiceProvider<T>? = plugin.server.servicesManager.getRegistration(type)
        return provider?.provider
    }

    fun isPlaceholderApiAvailable(): Boolean = placeholderApiAvailable

    fun isLifestealCoreAvailable(): Boolean = lifestealCoreAvailable

    fun isLifestealzAvailable(): Boolean = lifestealzAvailable

    fun isVaultPluginAvailable(): Boolean = vaultPluginAvailable

    fun hasLuckPerms(): Boolean = luckPerms != null

    fun hasVaultEconomy(): Boolean = economy != null

    /**
     * Uses the implementation's simple class name when the reported name is null, blank, or throws
     * a RuntimeException.
     */
    private fun safeEconomyName(economy: Economy): String {
        return try {
            economy.name?.takeIf { it.isNotBlank() } ?: economy.javaClass.simpleName
        } catch (exception: RuntimeException) {
            economy.javaClass.simpleName
        }
    }
}
