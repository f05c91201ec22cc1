// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit.configuration.serialization;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.inventory.ItemStack;

/**
 * Maps a serialized value's "==" alias to its class and rebuilds it through the class's static
 * {@code deserialize(Map)} (or {@code valueOf(Map)}). The stand-in server registers its own
 * ConfigurationSerializable classes (e.g. its ItemMeta) here.
 */
public final class ConfigurationSerialization {
    public static final String SERIALIZED_TYPE_KEY = "==";
    private static final Map<String, Class<? extends ConfigurationSerializable>> ALIASES = new ConcurrentHashMap<>();

    static {
        registerClass(ItemStack.class);
    }

    private ConfigurationSerialization() {
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz) {
        registerClass(clazz, clazz.getName());
    }

    public static void registerClass(Class<? extends ConfigurationSerializable> clazz, String alias) {
        ALIASES.put(alias, clazz);
    }

    public static String getAlias(Class<? extends ConfigurationSerializable> clazz) {
        for (Map.Entry<String, Class<? extends ConfigurationSerializable>> entry : ALIASES.entrySet()) {
            if (entry.getValue() == clazz) return entry.getKey();
        }
        return clazz.getName();
    }

    /** Null when the map names no known class. */
    public static ConfigurationSerializable deserializeObject(Map<String, ?> args) {
        Object alias = args.get(SERIALIZED_TYPE_KEY);
        Class<? extends ConfigurationSerializable> clazz = alias == null ? null : ALIASES.get(alias.toString());
        if (clazz == null) return null;
        for (String name : new String[] {"deserialize", "valueOf"}) {
            try {
                Method method = clazz.getDeclaredMethod(name, Map.class);
                return clazz.cast(method.invoke(null, args));
            } catch (NoSuchMethodException ignored) {
                // try the next factory name
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Could not deserialize " + alias, e);
            }
        }
        throw new IllegalArgumentException("No deserialize(Map) on " + clazz.getName());
    }
}
