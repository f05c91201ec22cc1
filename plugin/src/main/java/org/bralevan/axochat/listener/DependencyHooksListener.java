/*
 * Watches server service and plugin lifecycle events and, when one concerns a dependency this
 * plugin hooks into, re-reads dependency state and reruns a diagnostics audit. Service events are
 * matched by the fully qualified class name of the registered service, and plugin events by a
 * case-insensitive name from a fixed list. Enable and service events refresh at once, while
 * disable events defer the refresh through the plugin's scheduler adapter. Every path ends in
 * refreshDependenciesAndReport, which always refreshes state but audits only when the plugin is
 * enabled and its diagnostics and module services exist.
 */
package org.bralevan.axochat.listener;

import org.bralevan.axochat.AxoChat;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;

public final class DependencyHooksListener implements Listener {

    /**
     * The owning plugin, which supplies the dependency state, the scheduler adapter and the
     * diagnostics service used below.
     */
    private final AxoChat plugin;

    public DependencyHooksListener(AxoChat plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onServiceRegister(ServiceRegisterEvent event) {
        // A missing event or provider is ignored, so getService is never called on null.
        if (event == null || event.getProvider() == null) {
            return;
        }
        // Matching by name string means this check needs no compile-time reference to the
        // dependency's own classes.
        if (isRelevantService(event.getProvider().getService())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onServiceUnregister(ServiceUnregisterEvent event) {
        if (event == null || event.getProvider() == null) {
            return;
        }
        // Unregistration triggers the same refresh, so a removed provider is noticed as well as an
        // added one.
        if (isRelevantService(event.getProvider().getService())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onPluginEnable(PluginEnableEvent event) {
        if (event == null || event.getPlugin() == null) {
            return;
        }
        // Enabling a listed plugin refreshes immediately, in the same tick as the event.
        if (isRelevantPlugin(event.getPlugin().getName())) {
            refreshDependenciesAndReport();
        }
    }

    @EventHandler
    public void onPluginDisable(PluginDisableEvent event) {
        if (event == null || event.getPlugin() == null) {
            return;
        }
        if (isRelevantPlugin(event.getPlugin().getName())) {
            // The server fires this event while the plugin still reports enabled, so the refresh
            // waits for the next tick.
            plugin.getSchedulerAdapter().run(this::refreshDependenciesAndReport);
        }
    }

    /**
     * Only two service interfaces count, each compared by exact, case-sensitive fully qualified
     * class name; a null class is never relevant.
     */
    private boolean isRelevantService(Class<?> service) {
        if (service == null) {
            return false;
        }

        String className = service.getName();
        return "net.milkbowl.vault.economy.Economy".equals(className)
                || "net.luckperms.api.LuckPerms".equals(className);
    }

    /**
     * Five plugin names count, compared ignoring case, so a plugin reporting "vault" or "VAULT"
     * matches the first entry; a null name never does.
     */
    private boolean isRelevantPlugin(String pluginName) {
        if (pluginName == null) {
            return false;
        }

        return pluginName.equalsIgnoreCase("Vault")
                || pluginName.equalsIgnoreCase("PlaceholderAPI")
                || pluginName.equalsIgnoreCase("LuckPerms")
                || pluginName.equalsIgnoreCase("LifestealCore")
                || pluginName.equalsIgnoreCase("Lifestealz");
    }

    /**
     * State is refreshed before the guard, so it stays current even while the plugin is disabling
     * or before diagnostics and modules are built; only the audit, labelled "hooks", waits on
     * those.
     */
    private void refreshDependenciesAndReport() {
        plugin.refreshDependencyState();

        if (!plugin.isEnabled() || plugin.getDiagnosticsService() == null || plugin.getModuleManager() == null) {
            return;
        }

        plugin.getDiagnosticsService().runLifecycleAudit("hooks", false);
    }
}
