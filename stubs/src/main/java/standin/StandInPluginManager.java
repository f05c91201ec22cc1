// Stand-in server (stubs/): the plug-in list and event dispatch to @EventHandler methods, by
// priority, honouring ignoreCancelled.
package standin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventException;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.server.PluginDisableEvent;
import org.bukkit.event.server.PluginEnableEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredListener;
import org.bukkit.plugin.java.JavaPlugin;

final class StandInPluginManager implements PluginManager {
    private final StandInServer server;
    private final List<JavaPlugin> plugins = new ArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.add(plugin);
    }

    void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        server.getLogger(plugin).info("Enabling " + plugin.getDescription().getFullName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            server.getLogger(plugin).log(Level.SEVERE, "Error enabling " + plugin.getName(), t);
            return;
        }
        callEvent(new PluginEnableEvent(plugin));
    }

    void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        server.getLogger(plugin).info("Disabling " + plugin.getDescription().getFullName());
        // As on Paper, the event comes while the plug-in still reports enabled.
        callEvent(new PluginDisableEvent(plugin));
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            server.getLogger(plugin).log(Level.SEVERE, "Error disabling " + plugin.getName(), t);
        }
        // Only tasks, listeners and services are dropped, while Bukkit also unregisters the
        // plug-in's plugin-messaging channels.
        server.getScheduler().cancelTasks(plugin);
        HandlerList.unregisterAll(plugin);
        server.servicesManager().unregisterAll(plugin);
    }

    void disableAll() {
        for (int i = plugins.size() - 1; i >= 0; i--) {
            disablePlugin(plugins.get(i));
        }
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = getPlugin(name);
        return plugin != null && plugin.isEnabled();
    }

    @Override
    public void callEvent(Event event) {
        // There is no thread check, so a synchronous event called off the main thread is
        // dispatched anyway, where Bukkit throws IllegalStateException.
        for (RegisteredListener listener : event.getHandlers().getRegisteredListeners()) {
            if (!listener.getPlugin().isEnabled()) {
                continue;
            }
            try {
                listener.callEvent(event);
            } catch (Throwable t) {
                Throwable cause = t instanceof EventException && t.getCause() != null ? t.getCause() : t;
                server.getLogger(listener.getPlugin()).log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName() + " to " + listener.getPlugin().getName(), cause);
            }
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        // Declared methods of every superclass are scanned, private ones included, and a disabled
        // plug-in may register; Bukkit looks only at the class's public and own declared methods,
        // throws IllegalPluginAccessException for a disabled plug-in, and logs a handler with a
        // wrong signature instead of skipping it silently.
        for (Method method : allMethods(listener.getClass())) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null || method.getParameterCount() != 1 || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            Class<?> eventType = method.getParameterTypes()[0];
            method.setAccessible(true);
            HandlerList handlers = handlerList(eventType);
            handlers.register(new RegisteredListener(listener, (l, event) -> {
                if (!eventType.isInstance(event)) {
                    return;
                }
                try {
                    method.invoke(l, event);
                } catch (java.lang.reflect.InvocationTargetException e) {
                    throw new EventException(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new EventException(e);
                }
            }, handler.priority(), plugin, handler.ignoreCancelled()));
        }
    }

    private static List<Method> allMethods(Class<?> type) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (!method.isBridge() && !method.isSynthetic()) {
                    methods.add(method);
                }
            }
        }
        return methods;
    }

    /** The static getHandlerList() of the event class or of the nearest superclass that has one. */
    private static HandlerList handlerList(Class<?> eventType) {
        for (Class<?> c = eventType; c != null && Event.class.isAssignableFrom(c); c = c.getSuperclass()) {
            try {
                Method method = c.getDeclaredMethod("getHandlerList");
                method.setAccessible(true);
                return (HandlerList) method.invoke(null);
            } catch (NoSuchMethodException ignored) {
                // look at the superclass
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No getHandlerList() for " + eventType.getName());
    }
}
