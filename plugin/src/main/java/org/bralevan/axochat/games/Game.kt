/*
 * Base class for timed chat games in which a question is announced and players race to type the
 * answer. start schedules a timeout, an optional once-per-second action-bar countdown and then the
 * start announcement; both tasks check that this instance is still the manager's current game, and
 * stop cancels them. Subclasses supply the announcements and checkAnswer and can use
 * matchesAnswer, which normalizes both strings according to configuration and can accept near
 * misses by Levenshtein similarity. Winners are rewarded by console commands with %player% and
 * %answer% substituted, and the same commands can be shown as a hover preview.
 */
package org.bralevan.axochat.games

import java.text.Normalizer
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlin.jvm.JvmField
import kotlin.text.Regex

import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.utils.TaskWrapper
import org.bukkit.Bukkit
import org.bukkit.entity.Player

abstract class Game(
    gameName: String,
    @JvmField protected val plugin: AxoChat,
    @JvmField protected val gameManager: GameManager
) {
    @JvmField
    protected val announcer: MessageAnnouncer = gameManager.announcer
    @JvmField
    protected val gameName: String = gameName
    /**
     * Display name and time limit are read once when the game is constructed, defaulting to the
     * raw game name and 15 seconds.
     */
    @JvmField
    protected val displayName: String? = plugin.configManager.games.getString("games.$gameName.display-name", gameName)
    @JvmField
    protected val timeLimit: Int = plugin.configManager.games.getInt("games.$gameName.time-limit", 15)
    /**
     * Both handles stay null until start; countdownTask also stays null when the action bar is
     * disabled.
     */
    private var timeoutTask: TaskWrapper? = null
    private var countdownTask: TaskWrapper? = null
    private val whitespaceRegex = Regex("\\s+")
    private val marksRegex = Regex("\\p{M}+")

    open fun start() {
        timeoutTask = plugin.schedulerAdapter.runLater(Runnable {
            // The identity check keeps a timeout left over from a replaced or already stopped game
            // from ending a newer one.
            if (gameManager.getCurrentGame() == this) {
                announceTimeout()
                gameManager.stopCurrentGame()
            }
        }, timeLimit.toLong(), TimeUnit.SECONDS)
        startActionBarCountdown()
        announceStart()
    }

    /**
     * Can be called before start or more than once: null handles and already-cancelled tasks are
     * skipped.
     */
    open fun stop() {
        if (timeoutTask != null && !timeoutTask!!.isCancelled) {
            timeoutTask!!.cancel()
        }
        if (countdownTask != null && !countdownTask!!.isCancelled) {
            countdownTask!!.cancel()
        }
    }

    abstract fun announceStart()
    abstract fun checkAnswer(player: Player, message: String): Boolean

    protected abstract fun announceWin(winner: Player, answer: String)

    protected abstract fun announceTimeout()

    /**
     * Commands run as the console inside a scheduled task; for example, "give %player% diamond"
     * for a player named Alex becomes "give Alex diamond".
     */
    protected open fun rewardPlayer(player: Player, answer: String) {
        val commandsToRun = getRewardCommands()
        plugin.schedulerAdapter.run({
            for (cmd in commandsToRun) {
                val finalCmd = cmd.replace("%player%", player.name)
                    .replace("%answer%", answer)
                Bukkit.dispatchCommand(Bukkit.getConsoleSender(), finalCmd)
            }
        })
    }

    /**
     * The prefix is parsed so its tags render, while the game name and time limit are inserted
     * unparsed, so any tags in them show literally.
     */
    protected open fun getCommonResolvers(): TagResolver.Builder {
        return TagResolver.builder()
            .resolver(Placeholder.parsed("prefix", announcer.getPrefix()))
            .resolver(Placeholder.unparsed("game_name", displayName!!))
            .resolver(Placeholder.unparsed("time_limit", timeLimit.toString()))
    }

    protected open fun announceGameStart(question: String) {
        announcer.announceStart(this, question)
    }

    protected open fun announceGameWin(winner: Player, answer: String) {
        announcer.announceWinner(this, winner, answer, getRewardPreviewLines(winner, answer))
    }

    protected open fun announceGameTimeout(answer: String?) {
        announcer.announceNoWinner(this, answer)
    }

    protected open fun announceHint(hint: String) {
        val extra = arrayOf<TagResolver>(Placeholder.unparsed("hint", hint))
        announcer.announceLegacy("hint", *extra)
    }

    /**
     * Inputs that normalize to empty never match. For example, "barcelone" against "barcelona" has
     * distance 1 over 9 characters, giving 0.889, which passes the 0.88 default; "pariss" against
     * "paris" gives 1 - 1/6 = 0.833 and fails.
     */
    protected open fun matchesAnswer(input: String?, expected: String?): Boolean {
        val normalizedInput = normalizeInput(input)
        val normalizedExpected = normalizeAnswer(expected)
        if (normalizedInput.isEmpty() || normalizedExpected.isEmpty()) {
            return false
        }

        if (normalizedInput == normalizedExpected) {
            return true
        }

        if (!plugin.configManager.config.getBoolean("games.answer-matching.accept-similar", false)) {
            return false
        }

        val similarity = similarity(normalizedInput, normalizedExpected)
        val threshold = plugin.configManager.config.getDouble("games.answer-matching.similarity-threshold", 0.88)
        return similarity >= threshold
    }

    protected open fun normalizeInput(input: String?): String {
        return normalize(input, false)
    }

    protected open fun normalizeAnswer(input: String?): String {
        return normalize(input, false)
    }

    /**
     * Steps run in a fixed order: trim and collapse whitespace, strip accents, then lowercase.
     * With defaults, "  Café  Olé " becomes "cafe ole". ignoreCaseOverride forces lowercasing, and
     * both callers here pass false.
     */
    private fun normalize(input: String?, ignoreCaseOverride: Boolean): String {
        if (input == null) return ""

        var normalized: String = input
        if (plugin.configManager.config.getBoolean("games.answer-matching.trim-spaces", true)) {
            normalized = normalized.trim().replace(whitespaceRegex, " ")
        }
        if (plugin.configManager.config.getBoolean("games.answer-matching.ignore-accents", true)) {
            // Decompose accented characters and strip the combining marks
            val withoutAccents = Normalizer.normalize(normalized, Normalizer.Form.NFD)
            normalized = withoutAccents.replace(marksRegex, "")
        }
        if (ignoreCaseOverride || plugin.configManager.config.getBoolean("games.answer-matching.ignore-case", true)) {
            normalized = normalized.lowercase(Locale.ROOT)
        }
        return normalized
    }

    protected open fun shouldEnrichShortLists(): Boolean {
        return plugin.configManager.config.getBoolean("games.behavior.enrich-short-lists", true)
    }

    protected open val minimumEntryCount: Int
        get() = plugin.configManager.config.getInt("games.behavior.minimum-pool-size", 3)

    private fun startActionBarCountdown() {
        if (!plugin.configManager.config.getBoolean("games.visual.actionbar.enabled", false)) {
            return
        }

        // A one-element array lets the timer lambda decrement the counter.
        val secondsLeft = intArrayOf(timeLimit)
        countdownTask = plugin.schedulerAdapter.runTimer(Runnable {
            if (gameManager.getCurrentGame() != this) {
                if (countdownTask != null) countdownTask!!.cancel()
                return@Runnable
            }

            // Every value from timeLimit down to 0 is shown before cancelling; a 15-second limit
            // gives 16 broadcasts, and the task cancels when the counter reaches -1.
            announcer.broadcastActionBar(this, secondsLeft[0])
            secondsLeft[0]--
            if (secondsLeft[0] < 0 && countdownTask != null) {
                countdownTask!!.cancel()
            }
        }, 0L, 1L, TimeUnit.SECONDS)
    }

    /**
     * The main config list takes precedence; the games config list is used only when the first is
     * empty.
     */
    private fun getRewardCommands(): List<String> {
        val configuredCommands = plugin.configManager.config.getStringList("games.rewards.commands")
        if (configuredCommands.isNotEmpty()) {
            return configuredCommands
        }
        return plugin.configManager.games.getStringList("settings.reward-commands")
    }

    /**
     * Configured hover lines get the same placeholder substitution; without them, each reward
     * command is previewed wrapped in gray tags.
     */
    private fun getRewardPreviewLines(player: Player, answer: String): List<String> {
        val configuredLines = plugin.configManager.config.getStringList("games.visual.hover-reward.lines")
        if (configuredLines.isNotEmpty()) {
            return configuredLines
                .map { added ->
                    added!!.replace("%player%", player.name)
                        .replace("%answer%", answer)
                }
        }

        return getRewardCommands().map { "<gray>${it.replace("%player%", player.name).replace("%answer%", answer)}</gray>" }
    }

    // Normalized Levenshtein similarity between 0.0 and 1.0
    private fun similarity(left: String, right: String): Double {
        // The distance is divided by the longer length, so "kitten" against "sitting" gives 1 -
        // 3/7, about 0.571.
        val longest = maxOf(left.length, right.length)
        if (longest == 0) {
            return 1.0
        }
        return 1.0 - levenshteinDistance(left, right).toDouble() / longest.toDouble()
    }

    /**
     * dp[i][j] holds the edit distance between the first i characters of left and the first j of
     * right; row and column 0 are pure deletions or insertions. The table has (m+1)×(n+1) cells.
     */
    private fun levenshteinDistance(left: String, right: String): Int {
        val dp = Array(left.length + 1) { IntArray(right.length + 1) }
        for (i in 0..left.length) {
            dp[i][0] = i
        }
        for (j in 0..right.length) {
            dp[0][j] = j
        }

        for (i in 1..left.length) {
            for (j in 1..right.length) {
                val cost = if (left.get(i - 1) == right.get(j - 1)) 0 else 1
                dp[i][j] = minOf(
                    dp[i - 1][j] + 1,
                    dp[i][j - 1] + 1,
                    dp[i - 1][j - 1] + cost
                )
            }
        }

        return dp[left.length][right.length]
    }

    /**
     * Returns the key used in config paths, not the display name.
     */
    open fun getGameName(): String {
        return gameName
    }
}
