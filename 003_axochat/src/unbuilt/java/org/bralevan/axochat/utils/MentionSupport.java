/*
 * Finds mentions of online players in a chat message, swaps each for a formatted mention taken
 * from config, and plays a sound to each mentioned player. apply builds a single regex alternation
 * from the quoted names of everyone online and rewrites the matches with appendReplacement. It
 * then applies a per-sender cooldown kept in the static COOLDOWNS map. When the cooldown blocks,
 * the sender gets a notice and the original text comes back unmarked with no sounds played. Result
 * carries the final text and whether anyone was mentioned.
 */
package org.bralevan.axochat.utils;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.NamespacedKey;
import org.bukkit.Registry;
import org.bukkit.Sound;
import org.bukkit.entity.Player;

public final class MentionSupport {

    private static final String PLAYER_NAME_CHARS = "A-Za-z0-9_";
    /**
     * Time in milliseconds of each sender's last allowed mention, keyed by UUID; shared by every
     * call and written only by passesCooldown.
     */
    private static final ConcurrentMap<UUID, Long> COOLDOWNS = new ConcurrentHashMap<>();

    private MentionSupport() {
    }

    public static Result apply(AxoChat plugin, String message) {
        return apply(plugin, null, message);
    }

    /**
     * A null sender skips the cooldown. The cooldown is checked and stamped only when the message
     * mentions someone, so messages without mentions do not count.
     */
    public static Result apply(AxoChat plugin, Player sender, String message) {
        // Insertion order is online-player order, which is also the order of the alternatives in
        // the regex.
        Map<String, Player> playersByName = new LinkedHashMap<>();
        StringJoiner namesPattern = new StringJoiner("|");
        for (Player target : plugin.getServer().getOnlinePlayers()) {
            String name = target.getName();
            playersByName.put(name, target);
            namesPattern.add(Pattern.quote(name));
        }

        if (playersByName.isEmpty()) {
            return new Result(message, false);
        }

        boolean allowWithoutAt = plugin.getConfigManager().getConfig().getBoolean("mentions.allow-without-at", false);
        Pattern mentionPattern = buildMentionPattern(namesPattern.toString(), allowWithoutAt);
        Matcher matcher = mentionPattern.matcher(message);
        StringBuffer formattedMessage = new StringBuffer();
        Set<Player> mentionedPlayers = new LinkedHashSet<>();

        while (matcher.find()) {
            String playerName = matcher.group(1);
            // Group 2 exists only in the pattern built with bare mentions, so reading it without
            // this flag would fail.
            if (playerName == null && allowWithoutAt) {
                playerName = matcher.group(2);
            }

            // The pattern has no case-insensitive flag, so a match is always the exact name and
            // "@steve" does not match "Steve".
            Player target = playersByName.get(playerName);
            if (target == null) {
                continue;
            }

            // The inserted text always reads "@name", even when the message used the bare name;
            // %player% and %mention% in the configured format are filled from it.
            String mention = "@" + target.getName();
            String format = plugin.getConfigManager().getConfig().getString(
                    "mentions.color",
                    "<color:#ff55ff>" + mention + "</color>"
            ).replace("%player%", target.getName()).replace("%mention%", mention);
            // quoteReplacement keeps any $ or \ in the format literal instead of treating it as a
            // group reference.
            matcher.appendReplacement(formattedMessage, Matcher.quoteReplacement(format));
            // A set, so a player named twice in one message hears the sound once.
            mentionedPlayers.add(target);
        }
        matcher.appendTail(formattedMessage);

        if (sender != null && !mentionedPlayers.isEmpty() && !passesCooldown(plugin, sender)) {
            sender.sendMessage(MessageParser.parse(
                    plugin,
                    sender,
                    plugin.getConfigManager().getConfig().getString(
                            "mentions.cooldown-message",
                            "<red>Espera antes de mencionar otra vez.</red>"
                    )
            ));
            // A blocked message keeps the unformatted text and reports no mention.
            return new Result(message, false);
        }

        for (Player target : mentionedPlayers) {
            playMentionSound(plugin, target);
        }

        return new Result(formattedMessage.toString(), !mentionedPlayers.isEmpty());
    }

    private static Pattern buildMentionPattern(String namesPattern, boolean allowWithoutAt) {
        // The guards stop a match inside a longer word: with "Bob" online, "hi @Bob!" matches but
        // "@Bobby" and "mail@Bob" do not. With "Al" and "Alex" both online, "@Alex" first tries
        // "Al", the lookahead fails on "e", and the match backtracks to "Alex".
        String atMention = "(?<![" + PLAYER_NAME_CHARS + "])@(" + namesPattern + ")(?![" + PLAYER_NAME_CHARS + "])";
        if (!allowWithoutAt) {
            return Pattern.compile(atMention);
        }

        // The bare form also refuses a preceding '@', so text that the '@' form rejected, such as
        // "x@Bob", is not matched again as a bare name.
        String bareMention = "(?<![@" + PLAYER_NAME_CHARS + "])(" + namesPattern + ")(?![" + PLAYER_NAME_CHARS + "])";
        return Pattern.compile(atMention + "|" + bareMention);
    }

    private static void playMentionSound(AxoChat plugin, Player target) {
        try {
            // Read once per mentioned player; a key with no namespace, like the default, resolves
            // in the minecraft namespace.
            String soundKey = plugin.getConfigManager().getConfig().getString("mentions.sound", "entity.experience_orb.pickup");
            Sound sound = Registry.SOUNDS.get(NamespacedKey.fromString(soundKey));
            if (sound == null) return;
            float volume = (float) plugin.getConfigManager().getConfig().getDouble("mentions.volume", 1.0D);
            float pitch = (float) plugin.getConfigManager().getConfig().getDouble("mentions.pitch", 1.0D);
            target.playSound(target.getLocation(), sound, volume, pitch);
        } catch (Exception ignored) {
            // An invalid sound setting just skips the sound.
        }
    }

    private static boolean passesCooldown(AxoChat plugin, Player sender) {
        if (sender.hasPermission("axochat.mentions.bypasscooldown")) {
            return true;
        }

        // Zero or less turns the cooldown off; fractions work, since 1.5 becomes 1500 ms below.
        double seconds = plugin.getConfigManager().getConfig().getDouble("mentions.cooldown-seconds", 0.0D);
        if (seconds <= 0.0D) {
            return true;
        }

        long now = System.currentTimeMillis();
        long cooldownMillis = (long) (seconds * 1000.0D);
        Long lastUse = COOLDOWNS.get(sender.getUniqueId());
        // With the last use at 10,000, now 11,000 and a 1500 ms cooldown, 1000 < 1500 blocks the
        // mention; the stamp is not refreshed, so the wait counts from the last allowed mention.
        if (lastUse != null && now - lastUse < cooldownMillis) {
            return false;
        }

        COOLDOWNS.put(sender.getUniqueId(), now);
        return true;
    }

    /**
     * The text to send and whether at least one online player was matched.
     */
    public record Result(String message, boolean mentioned) {
    }
}
