/*
 * Holds one player's chat state under a fixed UUID: ignore list, spy flags, mute state, channel
 * choice and subscriptions, warnings, color, filter and autocorrect switches, and social-spy
 * module overrides. Scalar fields go through synchronized accessors on this object, while the set
 * fields are concurrent key sets used without that lock. Snapshot methods return immutable copies
 * for saving, and the bulk setters replace a set's contents when loading. String fields are never
 * stored as null, because null becomes "". Channel names and module ids are normalized before
 * every store and lookup, so " Global" and "global" are the same channel.
 */
package org.bralevan.axochat.storage;

import java.util.Collection;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class PlayerData {
    private final UUID uuid;
    private final Set<UUID> ignoredPlayers = ConcurrentHashMap.newKeySet();
    private String lastKnownName = "";
    private boolean spying;
    private boolean muted;
    private long muteExpiresAtMillis;
    private String muteReason = "";
    private boolean shadowMuted;
    private String selectedChannel = "";
    private final Set<String> listeningChannels = ConcurrentHashMap.newKeySet();
    private int unicodeWarnings;
    private String chatColor = "";
    private boolean chatFilterEnabled = true;
    private boolean sentinelNotify = true;
    private boolean sentinelSpy;
    private boolean autocorrectEnabled = true;
    /**
     * Per-module overrides of a caller-supplied default; a module in neither set follows that
     * default, and if loading puts one in both, the enabled set wins because it is checked first.
     */
    private final Set<String> socialSpyEnabledModules = ConcurrentHashMap.newKeySet();
    private final Set<String> socialSpyDisabledModules = ConcurrentHashMap.newKeySet();

    public PlayerData(UUID uuid) {
        // Fails at once with a NullPointerException tagged "uuid" when no id is given.
        this.uuid = Objects.requireNonNull(uuid, "uuid");
    }

    public UUID uuid() {
        return uuid;
    }

    public synchronized String lastKnownName() {
        return lastKnownName;
    }

    public synchronized void lastKnownName(String lastKnownName) {
        this.lastKnownName = lastKnownName == null ? "" : lastKnownName;
    }

    public synchronized boolean spying() {
        return spying;
    }

    /**
     * Returns the new state, true meaning spying is now on.
     */
    public synchronized boolean toggleSpying() {
        spying = !spying;
        return spying;
    }

    public synchronized void spying(boolean spying) {
        this.spying = spying;
    }

    /**
     * Returns true when the target is now ignored and false when it was just removed.
     */
    public boolean toggleIgnore(UUID targetId) {
        if (ignoredPlayers.contains(targetId)) {
            ignoredPlayers.remove(targetId);
            return false;
        }
        ignoredPlayers.add(targetId);
        return true;
    }

    /**
     * Returns true only when the set changed, so ignoring an id that is already ignored returns
     * false.
     */
    public boolean setIgnore(UUID targetId, boolean enabled) {
        if (enabled) {
            return ignoredPlayers.add(targetId);
        }
        return ignoredPlayers.remove(targetId);
    }

    public boolean ignoring(UUID targetId) {
        return ignoredPlayers.contains(targetId);
    }

    /**
     * An immutable copy that can be iterated or saved while the live set keeps changing.
     */
    public Set<UUID> ignoredPlayersSnapshot() {
        return Set.copyOf(ignoredPlayers);
    }

    /**
     * Replaces the whole list; null leaves it empty.
     */
    public void ignoredPlayers(Collection<UUID> players) {
        ignoredPlayers.clear();
        if (players != null) {
            ignoredPlayers.addAll(players);
        }
    }

    public synchronized boolean muted() {
        return muted;
    }

    public synchronized long muteExpiresAtMillis() {
        return muteExpiresAtMillis;
    }

    public synchronized void mute(long expiresAtMillis) {
        // A plain timed mute: any earlier reason is cleared and shadow muting is turned off.
        mute(expiresAtMillis, "", false);
    }

    public synchronized void mute(long expiresAtMillis, String reason, boolean shadowMuted) {
        muted = true;
        // 0 means no expiry, because expireMuteIfNeeded skips it, so a negative input becomes a
        // permanent mute; this matches MuteTimeFormatter.PERMANENT.
        muteExpiresAtMillis = Math.max(0L, expiresAtMillis);
        muteReason = reason == null ? "" : reason;
        this.shadowMuted = shadowMuted;
    }

    public synchronized void unmute() {
        muted = false;
        muteExpiresAtMillis = 0L;
        muteReason = "";
        shadowMuted = false;
    }

    public synchronized boolean expireMuteIfNeeded(long nowMillis) {
        // With an expiry of 5000, a call at now = 5000 unmutes and returns true; an expiry of 0
        // stays muted.
        if (muted && muteExpiresAtMillis > 0L && muteExpiresAtMillis <= nowMillis) {
            unmute();
            return true;
        }
        return false;
    }

    public synchronized String muteReason() {
        return muteReason;
    }

    public synchronized void muteReason(String muteReason) {
        this.muteReason = muteReason == null ? "" : muteReason;
    }

    public synchronized boolean shadowMuted() {
        return shadowMuted;
    }

    public synchronized void shadowMuted(boolean shadowMuted) {
        this.shadowMuted = shadowMuted;
    }

    public synchronized String selectedChannel() {
        return selectedChannel;
    }

    public synchronized void selectedChannel(String selectedChannel) {
        this.selectedChannel = selectedChannel == null ? "" : selectedChannel;
    }

    public boolean listensToChannel(String channelName) {
        // Null is rejected before normalizing, and blank names are never stored, so both return
        // false.
        return channelName != null && listeningChannels.contains(normalizeChannel(channelName));
    }

    /**
     * Returns true when the player now listens; a blank name changes nothing and returns false.
     */
    public boolean toggleListeningChannel(String channelName) {
        String normalized = normalizeChannel(channelName);
        if (normalized.isBlank()) {
            return false;
        }
        if (listeningChannels.contains(normalized)) {
            listeningChannels.remove(normalized);
            return false;
        }
        listeningChannels.add(normalized);
        return true;
    }

    /**
     * Returns whether the set changed; a blank name returns false.
     */
    public boolean setListeningChannel(String channelName, boolean enabled) {
        String normalized = normalizeChannel(channelName);
        if (normalized.isBlank()) {
            return false;
        }
        if (enabled) {
            return listeningChannels.add(normalized);
        }
        return listeningChannels.remove(normalized);
    }

    public Set<String> listeningChannelsSnapshot() {
        return Set.copyOf(listeningChannels);
    }

    public void listeningChannels(Collection<String> channels) {
        listeningChannels.clear();
        if (channels == null) {
            return;
        }
        for (String channel : channels) {
            String normalized = normalizeChannel(channel);
            if (!normalized.isBlank()) {
                listeningChannels.add(normalized);
            }
        }
    }

    public synchronized int unicodeWarnings() {
        return unicodeWarnings;
    }

    public synchronized void unicodeWarnings(int unicodeWarnings) {
        // Negative counts are stored as 0; addUnicodeWarning below raises the count by one with no
        // upper limit.
        this.unicodeWarnings = Math.max(0, unicodeWarnings);
    }

    public synchronized void addUnicodeWarning() {
        unicodeWarnings++;
    }

    public synchronized void clearUnicodeWarnings() {
        unicodeWarnings = 0;
    }

    public synchronized String chatColor() {
        return chatColor;
    }

    public synchronized void chatColor(String chatColor) {
        this.chatColor = chatColor == null ? "" : chatColor;
    }

    public synchronized boolean chatFilterEnabled() {
        return chatFilterEnabled;
    }

    public synchronized void chatFilterEnabled(boolean chatFilterEnabled) {
        this.chatFilterEnabled = chatFilterEnabled;
    }

    public synchronized boolean sentinelNotify() {
        return sentinelNotify;
    }

    public synchronized void sentinelNotify(boolean sentinelNotify) {
        this.sentinelNotify = sentinelNotify;
    }

    public synchronized boolean toggleSentinelNotify() {
        sentinelNotify = !sentinelNotify;
        return sentinelNotify;
    }

    public synchronized boolean sentinelSpy() {
        return sentinelSpy;
    }

    public synchronized void sentinelSpy(boolean sentinelSpy) {
        this.sentinelSpy = sentinelSpy;
    }

    public synchronized boolean toggleSentinelSpy() {
        sentinelSpy = !sentinelSpy;
        return sentinelSpy;
    }

    public synchronized boolean autocorrectEnabled() {
        return autocorrectEnabled;
    }

    public synchronized void autocorrectEnabled(boolean autocorrectEnabled) {
        this.autocorrectEnabled = autocorrectEnabled;
    }

    public synchronized boolean toggleAutocorrectEnabled() {
        autocorrectEnabled = !autocorrectEnabled;
        return autocorrectEnabled;
    }

    public boolean isSocialSpyModuleEnabled(String moduleId, boolean defaultEnabled) {
        // For example, "Private_Messages" and "private-messages" look up the same entry.
        String normalized = normalizeModule(moduleId);
        if (socialSpyEnabledModules.contains(normalized)) {
            return true;
        }
        if (socialSpyDisabledModules.contains(normalized)) {
            return false;
        }
        return defaultEnabled;
    }

    public void setSocialSpyModule(String moduleId, boolean enabled, boolean defaultEnabled) {
        String normalized = normalizeModule(moduleId);
        if (normalized.isBlank()) {
            return;
        }
        // Only changes from the default are stored: clearing both sets first and adding only when
        // enabled differs from the default means that, with a default of true, setting false puts
        // the module in the disabled set and setting true again removes it from both.
        socialSpyEnabledModules.remove(normalized);
        socialSpyDisabledModules.remove(normalized);
        if (enabled != defaultEnabled) {
            if (enabled) {
                socialSpyEnabledModules.add(normalized);
            } else {
                socialSpyDisabledModules.add(normalized);
            }
        }
    }

    public void socialSpyEnabledModules(Collection<String> modules) {
        socialSpyEnabledModules.clear();
        if (modules == null) {
            return;
        }
        for (String module : modules) {
            String normalized = normalizeModule(module);
            if (!normalized.isBlank()) {
                socialSpyEnabledModules.add(normalized);
            }
        }
    }

    public Set<String> socialSpyEnabledModulesSnapshot() {
        return Set.copyOf(socialSpyEnabledModules);
    }

    public void socialSpyDisabledModules(Collection<String> modules) {
        socialSpyDisabledModules.clear();
        if (modules == null) {
            return;
        }
        for (String module : modules) {
            String normalized = normalizeModule(module);
            if (!normalized.isBlank()) {
                socialSpyDisabledModules.add(normalized);
            }
        }
    }

    public Set<String> socialSpyDisabledModulesSnapshot() {
        return Set.copyOf(socialSpyDisabledModules);
    }

    public void resetSocialSpyModules() {
        socialSpyEnabledModules.clear();
        socialSpyDisabledModules.clear();
    }

    /**
     * Trims and lowercases with Locale.ROOT so case folding does not depend on the server's
     * locale.
     */
    private String normalizeChannel(String channelName) {
        return channelName == null ? "" : channelName.trim().toLowerCase(Locale.ROOT);
    }

    private String normalizeModule(String moduleId) {
        // Also turns underscores into hyphens, after the same trim and lowercase as channels.
        return moduleId == null ? "" : moduleId.trim().toLowerCase(Locale.ROOT).replace('_', '-');
    }
}
