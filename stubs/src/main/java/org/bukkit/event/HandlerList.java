// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.event;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredListener;

/** The listeners of one event type, in priority order; the stand-in server fills and reads it. */
public class HandlerList {
    private static final List<HandlerList> ALL_LISTS = new CopyOnWriteArrayList<>();

    private final List<RegisteredListener> handlers = new ArrayList<>();
    private volatile RegisteredListener[] baked = new RegisteredListener[0];

    public HandlerList() {
        ALL_LISTS.add(this);
    }

    /**
     * Registering the same listener twice adds it twice in this stub, unlike Bukkit, which throws
     * IllegalStateException.
     */
    public synchronized void register(RegisteredListener listener) {
        handlers.add(listener);
        handlers.sort(Comparator.comparingInt(l -> l.getPriority().getSlot()));
        baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Listener listener) {
        if (handlers.removeIf(l -> l.getListener() == listener)) baked = handlers.toArray(new RegisteredListener[0]);
    }

    public synchronized void unregister(Plugin plugin) {
        if (handlers.removeIf(l -> l.getPlugin() == plugin)) baked = handlers.toArray(new RegisteredListener[0]);
    }

    public RegisteredListener[] getRegisteredListeners() {
        return baked;
    }

    public static void unregisterAll(Listener listener) {
        for (HandlerList list : ALL_LISTS) list.unregister(listener);
    }

    public static void unregisterAll(Plugin plugin) {
        for (HandlerList list : ALL_LISTS) list.unregister(plugin);
    }
}
