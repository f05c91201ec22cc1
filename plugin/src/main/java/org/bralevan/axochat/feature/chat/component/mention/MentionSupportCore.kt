/*
 * Rewrites a chat message so that mention-all keys and online players' names are replaced with
 * configured formats, and schedules the matching sounds. Mention-all keys are handled first, and
 * only for senders who hold the configured permission. Player mentions are handled second, for
 * every online player. Both passes test for matches against the untouched input but make their
 * replacements in the message built up so far. Two UUID-keyed maps hold cooldown state shared
 * across calls. canNotify stamps these maps atomically, and onPlayerQuit clears a departing
 * player's entries.
 */
package org.bralevan.axochat.feature.chat.component.mention

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.core.text.Text
import org.bralevan.axochat.manager.MessageParser
import org.bralevan.axochat.utils.MentionSupport
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.entity.Player

/**
 * Applies mention formatting to a chat message.
 *
 * Handles `mention-all` keys (for senders with the configured permission) and
 * per-player mentions, replacing them with the configured formats and playing
 * the configured sounds, subject to per-player cooldowns.
 */
object MentionSupportCore {

    // Cooldown tracking: player UUID -> last notification timestamp.
    // If a player spams the chat mentioning the same person, we don't ping them over and over again.
    private val playerCooldowns = ConcurrentHashMap<UUID, Long>()

    // Cooldown tracking for the `mention-all` functionality.
    private val mentionAllCooldowns = ConcurrentHashMap<UUID, Long>()

    /**
     * Drops both cooldown entries for the player, so a player who rejoins starts with no cooldown
     * and the maps do not keep departed players.
     */
    @JvmStatic
    fun onPlayerQuit(playerId: UUID) {
        playerCooldowns.remove(playerId)
        mentionAllCooldowns.remove(playerId)
    }

    /**
     * The stamp is updated only when the call is allowed, so the cooldown runs from the last
     * successful notification and not from the last attempt. Example with a 30000 ms cooldown and
     * a stamp of 1000: at 20000 the gap is 19000, which is under 30000, so it returns false and
     * keeps 1000. At 31000 the gap is 30000, which is not under the cooldown, so it returns true
     * and stores 31000.
     */
    private fun canNotify(cooldowns: ConcurrentHashMap<UUID, Long>, playerId: UUID, cooldownMillis: Long): Boolean {
        // A zero or negative cooldown turns tracking off entirely and leaves the map untouched.
        if (cooldownMillis <= 0L) {
            return true
        }

        val now = System.currentTimeMillis()
        // Set inside the compute lambda because compute itself returns the stored timestamp, not
        // the decision.
        var allowed = false

        cooldowns.compute(playerId) { _, lastNotification ->
            if (lastNotification != null && now - lastNotification < cooldownMillis) {
                lastNotification
            } else {
                allowed = true
                now
            }
        }

        return allowed
    }

    private fun sendCooldownMessage(plugin: AxoChat, sender: Player) {
        val message = plugin.configManager.config.getString(
            "mentions.cooldown-message",
            "<red>Espera antes de mencionar otra vez.</red>"
        ) ?: return

        // A blank configured message turns the cooldown notice off.
        if (message.isBlank()) {
            return
        }

        // Parsed on the calling thread, then delivered on the sender's scheduler, and skipped if
        // the sender has left by then.
        val component = MessageParser.parse(plugin, sender, message)

        // Send through the scheduler adapter on the sender's scheduler.
        plugin.schedulerAdapter.runAt(sender) {
            if (sender.isOnline) {
                Text.send(sender, component)
            }
        }
    }

    /**
     * Returns Result(mentioned, rewrittenMessage), or (false, null) for null input. A null sender
     * skips mention-all and never receives cooldown notices.
     */
    @JvmStatic
    fun apply(plugin: AxoChat, sender: Player?, input: String?): MentionSupport.Result {
        if (input == null) {
            return MentionSupport.Result(false, null)
        }

        // Matching always runs against this original text, so formats inserted earlier cannot
        // create new matches. For example, a "@everyone" format cannot trigger another key.
        val originalMessage = input
        var finalMessage: String = originalMessage
        var mentioned = false
        // Shared by both passes so that the sender gets at most one cooldown notice per message.
        var cooldownNotified = false

        // --- MENTION-ALL Logic ---
        if (sender != null) {
            val config = plugin.configManager.config
            val mentionAllEnabled = config.getBoolean("chat-functions.mention-all.enabled", true)

            if (mentionAllEnabled) {
                val permission = config.getString("chat-functions.mention-all.permission", "axochat.mentionall")
                // A null or blank permission lets every sender use mention-all.
                if (permission.isNullOrBlank() || sender.hasPermission(permission)) {
                    // Grab keys and sort by length descending so longer keys are tried first.
                    val keys = config.getStringList("chat-functions.mention-all.keys").sortedByDescending { it.length }

                    for (key in keys) {
                        if (key.isBlank()) continue
                        // Quoting makes the key literal, and the match ignores case.
                        val pattern = Pattern.compile(Pattern.quote(key), Pattern.CASE_INSENSITIVE)
                        val matcher = pattern.matcher(originalMessage)

                        if (matcher.find()) {
                            // Seconds are converted to milliseconds. A value of 0 turns the
                            // cooldown off inside canNotify.
                            val cooldownMillis = config.getLong("chat-functions.mention-all.cooldown-seconds", 30L) * 1000L

                            // Keyed by the sender, so the mention-all cooldown limits how often
                            // one sender can ping everyone.
                            if (canNotify(mentionAllCooldowns, sender.uniqueId, cooldownMillis)) {
                                val format = config.getString("chat-functions.mention-all.format", "<gold>@everyone</gold>")!!

                                // Replace the plain key text with the configured format.
                                val matcherReplacement = pattern.matcher(finalMessage)
                                // quoteReplacement keeps any $ or \ in the format literal. Every
                                // occurrence of the key is replaced.
                                finalMessage = matcherReplacement.replaceAll(Matcher.quoteReplacement(format))
                                mentioned = true

                                // Play the sound to all online players.
                                val soundName = config.getString("chat-functions.mention-all.sound", "ENTITY_EXPERIENCE_ORB_PICKUP")
                                val volume = config.getDouble("chat-functions.mention-all.volume", 1.0).toFloat()
                                val pitch = config.getDouble("chat-functions.mention-all.pitch", 1.0).toFloat()

                                for (onlinePlayer in plugin.server.onlinePlayers) {
                                    playSound(plugin, onlinePlayer, soundName, volume, pitch)
                                }

                                // MentionAll triggers only once per message
                                break
                            } else if (!cooldownNotified) {
                                // The loop keeps going after this, but later keys hit the same
                                // stamp in the map and fail again, and the notice is not repeated.
                                sendCooldownMessage(plugin, sender)
                                cooldownNotified = true
                            }
                        }
                    }
                }
            }
        }

        // --- STANDARD PLAYER MENTION Logic ---
        val config = plugin.configManager.config
        val allowWithoutAt = config.getBoolean("mentions.allow-without-at", false)
        // The default of 0 means player mentions have no cooldown.
        val globalCooldownMillis = config.getLong("mentions.cooldown-seconds", 0L) * 1000L

        val players = plugin.server.onlinePlayers

        // The sender is one of the online players, so a sender can mention themselves.
        for (target in players) {
            val name = target.name
            // %player% in the configured format becomes the target's name.
            val format = config.getString("mentions.color", "<color:#ff55ff>@$name</color>")!!
                .replace("%player%", name)

            var isMentioned = false

            if (allowWithoutAt) {
                // The lookarounds reject names that touch a word character, and both the @ and
                // letter case are optional. For the name Alex, "hi alex!" matches, but "alexa" and
                // "xAlex" do not.
                val pattern = Pattern.compile("(?i)(?<![A-Za-z0-9_])@?" + Pattern.quote(name) + "(?![A-Za-z0-9_])")
                val matcher = pattern.matcher(originalMessage)
                isMentioned = matcher.find()
                if (isMentioned) {
                    val matcherReplacement = pattern.matcher(finalMessage)
                    finalMessage = matcherReplacement.replaceAll(Matcher.quoteReplacement(format))
                }
            } else {
                // Strict mode: require '@' before the player's name.
                val mention = "@$name"
                // Only the character after the name is checked, and the match is case-sensitive.
                // So "@alex" does not match a player named Alex.
                val strictPattern = Pattern.compile(Pattern.quote(mention) + "(?![A-Za-z0-9_])")
                isMentioned = strictPattern.matcher(originalMessage).find()
                if (isMentioned) {
                    finalMessage = strictPattern.matcher(finalMessage).replaceAll(Matcher.quoteReplacement(format))
                }
            }

            if (isMentioned) {
                mentioned = true
                // Keyed by the target. A target on cooldown is still highlighted and still counts
                // as mentioned, but hears no sound, and the sender gets the notice instead.
                if (canNotify(playerCooldowns, target.uniqueId, globalCooldownMillis)) {
                    val soundName = config.getString("mentions.sound", "entity.experience_orb.pickup")
                    val volume = config.getDouble("mentions.volume", 1.0).toFloat()
                    val pitch = config.getDouble("mentions.pitch", 1.0).toFloat()
                    playSound(plugin, target, soundName, volume, pitch)
                } else if (sender != null && !cooldownNotified) {
                    sendCooldownMessage(plugin, sender)
                    cooldownNotified = true
                }
            }
        }

        return MentionSupport.Result(mentioned, finalMessage)
    }

    /**
     * Any exception during lookup or scheduling is swallowed, so a bad sound name never breaks
     * message handling.
     */
    private fun playSound(plugin: AxoChat, target: Player, soundName: String?, volume: Float, pitch: Float) {
        try {
            if (soundName.isNullOrBlank()) return

            val normalized = soundName.lowercase()
            // Accepts keys like "entity.experience_orb.pickup" or "minecraft:..." directly. An
            // enum-style name lowercases to a key that parses but is not registered, so it falls
            // through to the branch below.
            val namespacedKey = NamespacedKey.fromString(normalized)
            val sound = (if (namespacedKey != null) {
                Registry.SOUNDS.get(namespacedKey)
            } else {
                null
            }) ?: run {
                // Fall back to converting an enum-style name (e.g. ENTITY_X_Y) into a dotted key.
                val firstUnderscore = normalized.indexOf('_')
                val lastUnderscore = normalized.lastIndexOf('_')

                // Example: "entity_experience_orb_pickup" has its first underscore after "entity"
                // and its last before "pickup". That gives "entity.experience_orb.pickup", with
                // the inner underscore kept.
                val legacyKey = if (firstUnderscore >= 0 && lastUnderscore > firstUnderscore) {
                    val namespace = normalized.substring(0, firstUnderscore)
                    val category = normalized.substring(firstUnderscore + 1, lastUnderscore)
                    val name = normalized.substring(lastUnderscore + 1)
                    "$namespace.$category.$name"
                } else {
                    // With zero or one underscore, every underscore becomes a dot, so "a_b"
                    // becomes "a.b".
                    normalized.replace('_', '.')
                }

                Registry.SOUNDS.get(NamespacedKey.minecraft(legacyKey))
            } ?: return

            // The sound plays at the target's own location on the target's scheduler. Whether the
            // target is online is checked only when the task runs.
            plugin.schedulerAdapter.runAt(target) {
                if (target.isOnline) {
                    target.playSound(target.location, sound, volume, pitch)
                }
            }
        } catch (ignored: Exception) {
            // Sound playing failed, silently ignore.
        }
    }
}
