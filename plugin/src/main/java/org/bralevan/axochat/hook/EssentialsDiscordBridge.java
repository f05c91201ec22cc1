/*
 * Sends processed chat to EssentialsDiscord's DiscordService through reflection, optionally firing
 * its DiscordChatMessageEvent first so listeners can cancel or rewrite the text. `reload()`
 * resolves the service from the Bukkit services manager, looks up the method handles and publishes
 * them in volatile fields. `relayProcessedChat` filters by config, player state and recipients,
 * then `relayNow` calls the service. If the handles are missing, `relayNow` retries a reload once.
 * When event reflection is missing, the unmodified message is still sent; when the service is
 * missing, the message is dropped. Warnings are throttled to one per minute.
 */
package org.bralevan.axochat.hook;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;

import net.kyori.adventure.audience.Audience;

import org.bralevan.axochat.AxoChat;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class EssentialsDiscordBridge {

    private static final String PLUGIN_NAME = "EssentialsDiscord";
    private static final String DISCORD_SERVICE_CLASS = "net.essentialsx.api.v2.services.discord.DiscordService";
    private static final String DISCORD_CHAT_EVENT_CLASS = "net.essentialsx.api.v2.events.discord.DiscordChatMessageEvent";
    private static final String CHAT_TYPE_CLASS = "net.essentialsx.api.v2.ChatType";
    private static final long WARNING_COOLDOWN_MILLIS = 60_000L;

    private final AxoChat plugin;
    /**
     * Volatile so that a relay running on another thread sees the handles published by the
     * synchronized `reload()` without taking its lock.
     */
    private volatile Object discordService;
    private volatile Method sendChatMessageMethod;
    private volatile DiscordChatEventReflection chatEventReflection;
    private volatile String stateDescription = "EssentialsDiscord no detectado.";
    private long lastWarningMillis;

    public EssentialsDiscordBridge(AxoChat plugin) {
        this.plugin = plugin;
    }

    public synchronized void reload() {
        // Cleared first so that every early return leaves `isAvailable()` false.
        discordService = null;
        sendChatMessageMethod = null;
        chatEventReflection = null;

        if (!isConfiguredEnabled()) {
            stateDescription = "Hook de EssentialsDiscord deshabilitado por config.";
            return;
        }

        Plugin essentialsDiscord = plugin.getServer().getPluginManager().getPlugin(PLUGIN_NAME);
        if (essentialsDiscord == null || !essentialsDiscord.isEnabled()) {
            stateDescription = "EssentialsDiscord no detectado.";
            return;
        }

        try {
            ClassLoader classLoader = essentialsDiscord.getClass().getClassLoader();
            Class<?> serviceClass = Class.forName(DISCORD_SERVICE_CLASS, false, classLoader);
            RegisteredServiceProvider<?> provider = getRegistration(serviceClass);
            // The plugin can be enabled before its service is registered. Returning with null
            // handles lets `relayNow` retry the reload on a later message.
            if (provider == null) {
                stateDescription = "EssentialsDiscord detectado, pero DiscordService aun no esta registrado.";
                return;
            }

            Object providerInstance = provider.getProvider();
            // The method is taken from the service interface rather than the provider's own class,
            // so it can be invoked on whichever implementation is registered.
            Method sendMethod = serviceClass.getMethod("sendChatMessage", Player.class, String.class);

            this.discordService = providerInstance;
            this.sendChatMessageMethod = sendMethod;
            // Event reflection is resolved separately. A failure there yields null but keeps the
            // service handles, so plain sending still works.
            this.chatEventReflection = resolveChatEventReflection(classLoader);
            this.stateDescription = "EssentialsDiscord conectado por DiscordService.";
        } catch (ReflectiveOperationException | LinkageError exception) {
            this.stateDescription = "EssentialsDiscord detectado, pero la API no pudo resolverse.";
            warnRateLimited("No se pudo conectar con la API de EssentialsDiscord.", exception);
        }
    }

    public void relayProcessedChat(Player player, String message, Collection<Audience> recipients) {
        // Offline players and blank messages are dropped before the recipient scan, which is the
        // costliest check.
        if (!isConfiguredEnabled()
                || player == null
                || !player.isOnline()
                || message == null
                || message.isBlank()) {
            return;
        }
        if (!shouldRelayRecipients(recipients)) {
            return;
        }

        // On Folia the send is handed to the scheduler adapter; otherwise it runs on the caller's
        // thread.
        if (plugin.getSchedulerAdapter().isFolia()) {
            plugin.getSchedulerAdapter().run(() -> relayNow(player, message));
            return;
        }

        relayNow(player, message);
    }

    public boolean isAvailable() {
        return discordService != null && sendChatMessageMethod != null;
    }

    public String getStateDescription() {
        return stateDescription;
    }

    private boolean isConfiguredEnabled() {
        // A missing config manager or config counts as enabled, matching the key's default of
        // true.
        return plugin.getConfigManager() == null
                || plugin.getConfigManager().getConfig() == null
                || plugin.getConfigManager().getConfig().getBoolean("hooks.essentials-discord.enabled", true);
    }

    /**
     * Unless `relay-non-global-chat` is set, a message is relayed only if every online player is
     * among its recipients. Audiences that are not players are ignored. For example, with A, B and
     * C online and recipients A and B, nothing is sent. A null or empty recipient list is never
     * relayed unless that option is set.
     */
    private boolean shouldRelayRecipients(Collection<Audience> recipients) {
        if (plugin.getConfigManager().getConfig().getBoolean("hooks.essentials-discord.relay-non-global-chat", false)) {
            return true;
        }
        if (recipients == null || recipients.isEmpty()) {
            return false;
        }

        Set<UUID> recipientIds = new HashSet<>();
        for (Audience recipient : recipients) {
            if (recipient instanceof Player player) {
                recipientIds.add(player.getUniqueId());
            }
        }
        for (Player onlinePlayer : plugin.getServer().getOnlinePlayers()) {
            if (!recipientIds.contains(onlinePlayer.getUniqueId())) {
                return false;
            }
        }
        return true;
    }

    private void relayNow(Player player, String message) {
        // The volatile fields are copied into locals so the null check and the invoke use the same
        // pair, even if a reload replaces them meanwhile.
        Object service = discordService;
        Method sendMethod = sendChatMessageMethod;
        if (service == null || sendMethod == null) {
            // Lazy retry for a service registered after the last reload. If it is still missing,
            // the message is dropped quietly, since `reload()` has already updated the state text.
            reload();
            service = discordService;
            sendMethod = sendChatMessageMethod;
            if (service == null || sendMethod == null) {
                return;
            }
        }

        String relayMessage = applyDiscordChatEvent(player, message);
        // Null means a listener cancelled the event, and blank means a listener emptied the text.
        // Either way nothing is sent.
        if (relayMessage == null || relayMessage.isBlank()) {
            return;
        }

        try {
            sendMethod.invoke(service, player, relayMessage);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            warnRateLimited("No se pudo reenviar el chat procesado hacia EssentialsDiscord.", exception);
        }
    }

    private String applyDiscordChatEvent(Player player, String message) {
        // With the option off or the event unresolved, the text passes through unchanged.
        if (!plugin.getConfigManager().getConfig().getBoolean(
                "hooks.essentials-discord.fire-discord-chat-event",
                true)) {
            return message;
        }

        DiscordChatEventReflection reflection = chatEventReflection;
        if (reflection == null) {
            return message;
        }

        try {
            Object rawEvent = reflection.constructor().newInstance(player, message, reflection.unknownChatType());
            // Listeners run inside `callEvent`, so cancellation and message edits are visible on
            // the same object right after it returns.
            plugin.getServer().getPluginManager().callEvent((Event) rawEvent);

            Object cancelled = reflection.isCancelled().invoke(rawEvent);
            if (Boolean.TRUE.equals(cancelled)) {
                return null;
            }

            Object updatedMessage = reflection.getMessage().invoke(rawEvent);
            // A non-String result keeps the original message.
            return updatedMessage instanceof String text ? text : message;
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Unlike a cancellation, a failure here still sends the original message.
            warnRateLimited(
                    "No se pudo disparar DiscordChatMessageEvent; se enviara el mensaje directo.",
                    exception);
            return message;
        }
    }

    private RegisteredServiceProvider<?> getRegistration(Class<?> serviceClass) {
        return plugin.getServer().getServicesManager().getRegistration(serviceClass);
    }

    private DiscordChatEventReflection resolveChatEventReflection(ClassLoader classLoader) {
        try {
            Class<?> eventClass = Class.forName(DISCORD_CHAT_EVENT_CLASS, false, classLoader);
            Class<?> chatTypeClass = Class.forName(CHAT_TYPE_CLASS, false, classLoader);
            // The unchecked cast is needed because `Enum.valueOf` requires an enum-typed Class,
            // while the reflective lookup only gives `Class<?>`. The UNKNOWN constant is used as
            // the chat type for every fired event.
            @SuppressWarnings({"unchecked", "rawtypes"})
            Object unknownChatType = Enum.valueOf((Class<? extends Enum>) chatTypeClass.asSubclass(Enum.class), "UNKNOWN");
            Constructor<?> constructor = eventClass.getConstructor(Player.class, String.class, chatTypeClass);
            Method isCancelled = eventClass.getMethod("isCancelled");
            Method getMessage = eventClass.getMethod("getMessage");
            return new DiscordChatEventReflection(constructor, isCancelled, getMessage, unknownChatType);
        } catch (ReflectiveOperationException | LinkageError exception) {
            warnRateLimited("EssentialsDiscord esta conectado, pero DiscordChatMessageEvent no pudo resolverse.", exception);
            return null;
        }
    }

    private void warnRateLimited(String message, Throwable throwable) {
        long now = System.currentTimeMillis();
        if (now - lastWarningMillis < WARNING_COOLDOWN_MILLIS) {
            return;
        }

        lastWarningMillis = now;
        plugin.getLogger().log(Level.WARNING, message, throwable);
    }

    /**
     * Holds the event handles resolved once per reload, so each relay only constructs the event
     * and makes two invokes.
     */
    private record DiscordChatEventReflection(
            Constructor<?> constructor,
            Method isCancelled,
            Method getMessage,
            Object unknownChatType) {
    }
}
