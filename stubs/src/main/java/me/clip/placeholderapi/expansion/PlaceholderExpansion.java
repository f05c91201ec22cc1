// Stand-in for PlaceholderAPI (stubs/): only the members AxoChat calls, written from its callers.
package me.clip.placeholderapi.expansion;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

public abstract class PlaceholderExpansion {
    private static final Map<String, PlaceholderExpansion> REGISTERED = new ConcurrentHashMap<>();

    public abstract String getIdentifier();

    public abstract String getAuthor();

    public abstract String getVersion();

    public boolean persist() {
        return false;
    }

    public boolean canRegister() {
        return true;
    }

    /** Registers this expansion under its identifier, replacing one registered before. */
    public boolean register() {
        if (!canRegister() || getIdentifier() == null) return false;
        REGISTERED.put(getIdentifier().toLowerCase(Locale.ROOT), this);
        return true;
    }

    public boolean unregister() {
        return getIdentifier() != null && REGISTERED.remove(getIdentifier().toLowerCase(Locale.ROOT), this);
    }

    public boolean isRegistered() {
        return getIdentifier() != null && REGISTERED.get(getIdentifier().toLowerCase(Locale.ROOT)) == this;
    }

    public String onRequest(OfflinePlayer player, String params) {
        return onPlaceholderRequest(player instanceof Player online ? online : null, params);
    }

    public String onPlaceholderRequest(Player player, String params) {
        return null;
    }

    /** Stand-in plumbing, not PlaceholderAPI's API: the expansion registered under the identifier. */
    public static PlaceholderExpansion registered(String identifier) {
        return REGISTERED.get(identifier.toLowerCase(Locale.ROOT));
    }

    /** Stand-in plumbing, not PlaceholderAPI's API: the PlaceholderAPI stand-in plug-in drops every expansion when disabled. */
    public static void unregisterAll() {
        REGISTERED.clear();
    }
}
