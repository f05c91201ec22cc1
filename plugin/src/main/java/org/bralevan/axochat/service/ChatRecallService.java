/*
 * Keeps recent chat messages under short random IDs so they can be marked as recalled and their
 * recipients told. register records the author, a plain-text preview and the player recipients for
 * each message. recall looks up an ID, or the caller's latest message, checks ownership or the
 * axochat.recall.others permission, flips the entry to recalled and notifies recipients who are
 * online. Both maps are concurrent and are pruned lazily by cleanup() at the start of register and
 * recall. A recalled entry stays until it ages out, so recalling it again returns NOT_FOUND.
 */
package org.bralevan.axochat.service;

import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.audience.Audience;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class ChatRecallService {

    /**
     * 31 characters with 0, 1, i, l and o left out, so an 8-character ID has 31^8 (about 8.5 ×
     * 10^11) possible values.
     */
    private static final String ALPHABET = "23456789abcdefghjkmnpqrstuvwxyz";

    private final AxoChat plugin;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, RecallEntry> messages = new ConcurrentHashMap<>();
    /**
     * Maps each author to their latest ID, and is used when recall gets no ID.
     */
    private final Map<UUID, String> lastMessageByAuthor = new ConcurrentHashMap<>();

    public ChatRecallService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Returns null when the service is disabled or the author is null, so callers must handle
     * null.
     */
    public String register(Player author, String plainMessage, Collection<Audience> recipients) {
        if (author == null || !isEnabled()) {
            return null;
        }
        // Runs before newId so that expired IDs can be reused.
        cleanup();
        String id = newId();
        Set<UUID> recipientIds = new LinkedHashSet<>();
        if (recipients != null) {
            for (Audience audience : recipients) {
                // Only Player audiences are kept, so the console and other audiences are never
                // notified.
                if (audience instanceof Player player) {
                    recipientIds.add(player.getUniqueId());
                }
            }
        }
        // The author is always added so they also see the notice; the set drops duplicates.
        recipientIds.add(author.getUniqueId());

        RecallEntry entry = new RecallEntry(
                id,
                author.getUniqueId(),
                author.getName(),
                plainMessage == null ? "" : plainMessage,
                recipientIds,
                System.currentTimeMillis(),
                false
        );
        messages.put(id, entry);
        lastMessageByAuthor.put(author.getUniqueId(), id);
        return id;
    }

    public RecallResult recall(CommandSender sender, String requestedId) {
        cleanup();
        // A blank ID means the sender's own last message, and a non-player sender then gets
        // NOT_FOUND. Given IDs are lower-cased to match the generated alphabet.
        String id = requestedId == null || requestedId.isBlank()
                ? lastOwnMessageId(sender)
                : requestedId.toLowerCase(Locale.ROOT);
        if (id == null || id.isBlank()) {
            return RecallResult.NOT_FOUND;
        }

        RecallEntry entry = messages.get(id);
        if (entry == null || entry.recalled()) {
            return RecallResult.NOT_FOUND;
        }

        // Non-player senders skip this check and can recall any message.
        if (sender instanceof Player player
                && !entry.authorId().equals(player.getUniqueId())
                && !player.hasPermission("axochat.recall.others")) {
            return RecallResult.NO_PERMISSION;
        }

        // Records are immutable, so a copy with recalled set to true replaces the stored entry.
        RecallEntry recalled = new RecallEntry(
                entry.id(),
                entry.authorId(),
                entry.authorName(),
                entry.preview(),
                entry.recipients(),
                entry.createdAtMillis(),
                true
        );
        messages.put(id, recalled);
        notifyRecipients(recalled, sender.getName());
        return RecallResult.OK;
    }

    public boolean isEnabled() {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().isModuleEnabled("message-recall")
                && plugin.getConfigManager().getConfig().getBoolean("message-recall.enabled", true);
    }

    /**
     * Fills %id%, %actor%, %player% and %message% in the configured template. The preview is
     * escaped with escapeTags so MiniMessage tags in chat text display literally instead of
     * formatting the notice.
     */
    private void notifyRecipients(RecallEntry entry, String actorName) {
        String raw = plugin.getConfigManager().getConfig().getString(
                "message-recall.notice",
                "<dark_gray>[AxoChat]</dark_gray> <yellow>%actor% retiro un mensaje de %player%:</yellow> <gray>%message%</gray>"
        );
        raw = raw.replace("%id%", entry.id())
                .replace("%actor%", actorName)
                .replace("%player%", entry.authorName())
                .replace("%message%", MiniMessage.miniMessage().escapeTags(shorten(entry.preview())));
        for (UUID recipientId : entry.recipients()) {
            Player player = plugin.getServer().getPlayer(recipientId);
            // Recipients who are offline are skipped, and nothing is queued for them.
            if (player != null && player.isOnline()) {
                player.sendMessage(MessageParser.parse(plugin, player, raw));
            }
        }
    }

    private String lastOwnMessageId(CommandSender sender) {
        if (sender instanceof Player player) {
            return lastMessageByAuthor.get(player.getUniqueId());
        }
        return null;
    }

    private void cleanup() {
        // cache-seconds is converted to milliseconds, and the 30-second floor means a configured
        // 10 still keeps entries for 30000 ms. The default is 300000 ms.
        long ttlMillis = plugin.getConfigManager().getConfig().getLong("message-recall.cache-seconds", 300L) * 1000L;
        long oldest = System.currentTimeMillis() - Math.max(30_000L, ttlMillis);
        messages.entrySet().removeIf(entry -> entry.getValue().createdAtMillis() < oldest);
        // Drops last-message pointers whose entry has just expired.
        lastMessageByAuthor.entrySet().removeIf(entry -> !messages.containsKey(entry.getValue()));
    }

    /**
     * Generates IDs until one is not already in use.
     */
    private String newId() {
        String id;
        do {
            StringBuilder builder = new StringBuilder(8);
            for (int index = 0; index < 8; index++) {
                builder.append(ALPHABET.charAt(random.nextInt(ALPHABET.length())));
            }
            id = builder.toString();
        } while (messages.containsKey(id));
        return id;
    }

    private String shorten(String message) {
        int maxLength = plugin.getConfigManager().getConfig().getInt("message-recall.preview-length", 80);
        // Newlines become spaces so the preview stays on one line.
        String normalized = message == null ? "" : message.replace('\n', ' ').trim();
        if (normalized.length() <= maxLength) {
            return normalized;
        }
        // With the default of 80, a 100-character message keeps 77 characters plus "...". A limit
        // of 3 or less still keeps one character before the dots.
        return normalized.substring(0, Math.max(1, maxLength - 3)) + "...";
    }

    public enum RecallResult {
        OK,
        NOT_FOUND,
        NO_PERMISSION
    }

    private record RecallEntry(
            String id,
            UUID authorId,
            String authorName,
            String preview,
            Set<UUID> recipients,
            long createdAtMillis,
            boolean recalled
    ) {
    }
}
