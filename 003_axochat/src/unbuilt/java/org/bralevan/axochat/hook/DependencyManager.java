/*
 * Tracks which optional server plugins are enabled and resolves the LuckPerms and Vault economy
 * services from the Bukkit services manager. Nothing is detected in the constructor, so every flag
 * reads false, both services are null and the provider name is empty until `reload()` runs. Each
 * `reload()` overwrites every field from the server's current state, so the getters report the
 * moment of the last reload rather than live values.
 */
package org.bralevan.axochat.hook;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;

import org.bralevan.axochat.AxoChat;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class DependencyManager {

    private final AxoChat plugin;

    /**
     * Null unless the LuckPerms plugin was enabled and had registered its service at the last
     * reload.
     */
    private LuckPerms luckPerms;
    private Economy economy;

    private boolean vaultPluginAvailable;
    private boolean placeholderApiAvailable;
    private boolean miniPlaceholdersAvailable;
    private boolean luckPermsPluginAvailable;
    private boolean lifestealCoreAvailable;
    private boolean lifestealzAvailable;
    private boolean discordSrvAvailable;
    private boolean itemsAdderAvailable;
    private boolean cmiAvailable;
    private boolean ecoEnchantsAvailable;
    private boolean novaAvailable;
    private boolean sayanVanishAvailable;
    /**
     * Kept as an empty string rather than null when no economy resolves, so callers can print it
     * without a null check.
     */
    private String economyProviderName = "";

    public DependencyManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    public void reload() {
        // `isPluginEnabled` is true only for an enabled plugin, so a plugin that is installed but
        // failed to enable reads false here.
        vaultPluginAvailable = plugin.getServer().getPluginManager().isPluginEnabled("Vault");
        placeholderApiAvailable = plugin.getServer().getPluginManager().isPluginEnabled("PlaceholderAPI");
        miniPlaceholdersAvailable = plugin.getServer().getPluginManager().isPluginEnabled("MiniPlaceholders");
        luckPermsPluginAvailable = plugin.getServer().getPluginManager().isPluginEnabled("LuckPerms");
        lifestealCoreAvailable = plugin.getServer().getPluginManager().isPluginEnabled("LifestealCore");
        lifestealzAvailable = plugin.getServer().getPluginManager().isPluginEnabled("Lifestealz");
        discordSrvAvailable = plugin.getServer().getPluginManager().isPluginEnabled("DiscordSRV");
        itemsAdderAvailable = plugin.getServer().getPluginManager().isPluginEnabled("ItemsAdder");
        cmiAvailable = plugin.getServer().getPluginManager().isPluginEnabled("CMI");
        ecoEnchantsAvailable = plugin.getServer().getPluginManager().isPluginEnabled("EcoEnchants");
        novaAvailable = plugin.getServer().getPluginManager().isPluginEnabled("Nova");
        sayanVanishAvailable = plugin.getServer().getPluginManager().isPluginEnabled("SayanVanish");

        // The else branches reset the service to null so a plugin removed or disabled since the
        // previous reload does not leave a stale handle behind.
        if (luckPermsPluginAvailable) {
            luckPerms = resolve(LuckPerms.class);
        } else {
            luckPerms = null;
        }

        if (vaultPluginAvailable) {
            economy = resolve(Economy.class);
        } else {
            economy = null;
        }
        // Computed once per reload, so later calls to `getEconomyProviderName` never call into the
        // provider.
        economyProviderName = economy != null ? safeEconomyName(economy) : "";
    }

    /**
     * Returns null when nothing is registered for the type. A plugin can therefore be enabled and
     * still yield a null service, which is why `hasLuckPerms` and `hasVaultEconomy` can differ
     * from the plugin-enabled flags.
     */
    private <T> T resolve(Class<T> type) {
        RegisteredServiceProvider<T> provider = plugin.getServer().getServicesManager().getRegistration(type);
        return provider != null ? provider.getProvider() : null;
    }

    public LuckPerms getLuckPerms() {
        return luckPerms;
    }

    public Economy getEconomy() {
        return economy;
    }

    public boolean isPlaceholderApiAvailable() {
        return placeholderApiAvailable;
    }

    public boolean isMiniPlaceholdersAvailable() {
        return miniPlaceholdersAvailable;
    }

    public boolean isLifestealCoreAvailable() {
        return lifestealCoreAvailable;
    }

    public boolean isLifestealzAvailable() {
        return lifestealzAvailable;
    }

    public boolean isDiscordSrvAvailable() {
        return discordSrvAvailable;
    }

    public boolean isItemsAdderAvailable() {
        return itemsAdderAvailable;
    }

    public boolean isCmiAvailable() {
        return cmiAvailable;
    }

    public boolean isEcoEnchantsAvailable() {
        return ecoEnchantsAvailable;
    }

    public boolean isNovaAvailable() {
        return novaAvailable;
    }

    public boolean isSayanVanishAvailable() {
        return sayanVanishAvailable;
    }

    public boolean isVaultPluginAvailable() {
        return vaultPluginAvailable;
    }

    /**
     * True only when a service object was actually obtained, which is stricter than the plugin
     * merely being enabled.
     */
    public boolean hasLuckPerms() {
        return luckPerms != null;
    }

    public boolean hasVaultEconomy() {
        return economy != null;
    }

    public String getEconomyProviderName() {
        return economyProviderName;
    }

    /**
     * Falls back to the provider's simple class name when `getName` throws a RuntimeException,
     * returns null or returns only whitespace. For example, a provider whose name is "  " is
     * reported by its class name instead.
     */
    private String safeEconomyName(Economy economy) {
        try {
            String name = economy.getName();
            if (name != null && !name.isBlank()) {
                return name;
            }
        } catch (RuntimeException ignored) {
        }
        return economy.getClass().getSimpleName();
    }
}
