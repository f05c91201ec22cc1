/*
 * Forwards processed chat to DiscordSRV through reflection, so this code has no compile-time
 * dependency on that plugin. `reload()` obtains the plugin instance through its static `getPlugin`
 * and caches `processChatMessage(Player, String, String, boolean)`. `relayProcessedChat` uses only
 * those cached handles and does nothing until a reload has resolved them. `stateDescription`
 * records the outcome of the last reload for display, and failure warnings are throttled.
 */
package org.bralevan.axochat.hook;

import java.lang.reflect.Method;
import java.util.logging.Level;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public final class DiscordSrvBridge {

    private static final String PLUGIN_NAME = "DiscordSRV";
    /**
     * Minimum gap between logged warnings. One timestamp is shared by reload failures and relay
     * failures.
     */
    private static final long WARNING_COOLDOWN_MILLIS = 60_000L;

    private final AxoChat plugin;
    private Object discordSrvPlugin;
    private Method processChatMessage;
    private String stateDescription = "DiscordSRV no detectado.";
    private long lastWarningMillis;

    public DiscordSrvBridge(AxoChat plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        // Both handles are cleared first so that every early return leaves relaying disabled
        // instead of reusing the result of an earlier reload.
        discordSrvPlugin = null;
        processChatMessage = null;

        if (!plugin.getConfigManager().getConfig().getBoolean("hooks.discordsrv.enabled", false)) {
            stateDescription = "Hook de DiscordSRV deshabilitado por config.";
            return;
        }

        Plugin detected = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        if (detected == null || !detected.isEnabled()) {
            stateDescription = "DiscordSRV no detectado.";
            return;
        }

        try {
            // The class is looked up through the loader that defined the detected plugin, with
            // initialization deferred.
            Class<?> discordSrvClass = Class.forName(
                    "github.scarsz.discordsrv.DiscordSRV",
                    false,
                    detected.getClass().getClassLoader());
            Method getPlugin = discordSrvClass.getMethod("getPlugin");
            // `getPlugin` is static, hence the null receiver.
            Object instance = getPlugin.invoke(null);
            Method method = instance.getClass().getMethod(
                    "processChatMessage",
                    Player.class,
                    String.class,
                    String.class,
                    boolean.class);

            // Fields are assigned only after every lookup has succeeded, so a failure part-way
            // through leaves both handles null.
            this.discordSrvPlugin = instance;
            this.processChatMessage = method;
            this.stateDescription = "DiscordSRV conectado por processChatMessage.";
        } catch (ReflectiveOperationException | LinkageError exception) {
            this.stateDescription = "DiscordSRV detectado, pero la API no pudo resolverse.";
            warnRateLimited("No se pudo conectar con DiscordSRV.", exception);
        }
    }

    public void relayProcessedChat(Player player, String message, String channelName) {
        if (player == null
                || message == null
                || message.isBlank()
                || processChatMessage == null
                || discordSrvPlugin == null) {
            return;
        }

        // The target channel falls back in two steps. For channel "staff" with no
        // `channels.staff.discord.channel` key and no `hooks.discordsrv.default-channel` key, the
        // result is "global".
        String discordChannel = plugin.getConfigManager().getConfig().getString(
                "channels." + channelName + ".discord.channel",
                plugin.getConfigManager().getConfig().getString("hooks.discordsrv.default-channel", "global"));

        try {
            // An exception thrown inside DiscordSRV arrives wrapped in InvocationTargetException,
            // which is caught here as a ReflectiveOperationException.
            processChatMessage.invoke(discordSrvPlugin, player, message, discordChannel, false);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            warnRateLimited("No se pudo reenviar el chat procesado hacia DiscordSRV.", exception);
        }
    }

    public String getStateDescription() {
        return stateDescription;
    }

    private void warnRateLimited(String message, Throwable throwable) {
        long now = System.currentTimeMillis();
        // `lastWarningMillis` starts at 0, so the first warning always logs. After a warning at
        // t=0, one at t=30s is dropped and one at t=60s is logged.
        if (now - lastWarningMillis < WARNING_COOLDOWN_MILLIS) {
            return;
        }

        lastWarningMillis = now;
        plugin.getLogger().log(Level.WARNING, message, throwable);
    }
}
