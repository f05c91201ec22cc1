// Stand-in server (stubs/): the services registry (Vault's Economy, LuckPerms), with its events.
package standin;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.bukkit.event.server.ServiceRegisterEvent;
import org.bukkit.event.server.ServiceUnregisterEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;

/**
 * Keeps every registration in one list sorted highest priority first, ties in registration order,
 * so getRegistration returns the top provider for that exact class or null.
 */
final class StandInServicesManager implements ServicesManager {
    private final StandInServer server;
    private final List<RegisteredServiceProvider<?>> providers = new ArrayList<>();

    StandInServicesManager(StandInServer server) {
        this.server = server;
    }

    @Override
    public <T> void register(Class<T> service, T provider, Plugin plugin, ServicePriority priority) {
        RegisteredServiceProvider<T> registration = new RegisteredServiceProvider<>(service, provider, priority, plugin);
        providers.add(registration);
        providers.sort(Comparator.comparing((RegisteredServiceProvider<?> p) -> p.getPriority()).reversed());
        server.getPluginManager().callEvent(new ServiceRegisterEvent(registration));
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> service) {
        return (RegisteredServiceProvider<T>) providers.stream().filter(p -> p.getService() == service).findFirst().orElse(null);
    }

    void unregisterAll(Plugin plugin) {
        for (RegisteredServiceProvider<?> registration : new ArrayList<>(providers)) {
            if (registration.getPlugin() == plugin) {
                providers.remove(registration);
                server.getPluginManager().callEvent(new ServiceUnregisterEvent(registration));
            }
        }
    }
}
