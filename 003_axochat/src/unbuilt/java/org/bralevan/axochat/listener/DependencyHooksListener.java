/*
 * Re-checks the plugin's optional integrations whenever a related service provider is registered
 * or unregistered with the Bukkit services manager, or a related plugin is enabled or disabled.
 * Each of the four handlers passes its event through one of two matching helpers and then calls a
 * shared refresh routine. That routine updates the plugin's dependency state and, once the plugin
 * is fully set up, runs a diagnostics audit tagged "hooks".
 */
package org.bralevan.axochat.listener;

import net.luckperms.api.LuckPerms;
import net.milkbowl.vault.economy.Economy;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

public final class DependencyHooksListener implements Listener {
    /**
     * Matched by fully qualified name rather than by a class literal, so no direct type reference
     * to that service is needed.
     */
    private static final String ESSENTIALS_DISCORD_SERVICE = "net.essentialsx.api.v2.services.discord.DiscordService";

    private final AxoChat plugin;

    public DependencyHooksListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        if (isRelevantService(event.getProvider().getService())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        if (isRelevantService(event.getProvider().getService())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (isRelevantPlugin(event.getPlugin().getName())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (isRelevantPlugin(event.getPlugin().getName())) {
            refreshDependenciesAndReport();
        }
    }

    /**
     * Economy and LuckPerms match only by class identity, so a subclass would not match; the third
     * service matches on its name string alone.
     */
    private boolean isRelevantService(Class<?> service) {
        return service == Economy.class
                || service == LuckPerms.class
                || service.getName().equals(ESSENTIALS_DISCORD_SERVICE);
    }

    /**
     * Names are compared case-insensitively, so "vault" and "VAULT" both count as Vault.
     */
    private boolean isRelevantPlugin(String pluginName) {
        return pluginName.equalsIgnoreCase("Vault")
                || pluginName.equalsIgnoreCase("PlaceholderAPI")
                || pluginName.equalsIgnoreCase("LuckPerms")
                || pluginName.equalsIgnoreCase("LifestealCore")
                || pluginName.equalsIgnoreCase("Lifestealz")
                || pluginName.equalsIgnoreCase("EssentialsDiscord");
    }

    /**
     * The dependency state is always refreshed, but the audit is skipped while the plugin is
     * disabled or before its diagnostics service and module manager exist, so events in those
     * windows only refresh state.
     */
    private void refreshDependenciesAndReport() {
        plugin.refreshDependencyState();
        if (!plugin.isEnabled() || plugin.getDiagnosticsService() == null || plugin.getModuleManager() == null) {
            return;
        }
        plugin.getDiagnosticsService().runLifecycleAudit("hooks", false);
    }
}
