/*
 * Loads the minigame list from the games config, checks each entry for problems, and runs at most
 * one game at a time. loadAvailableGames fills two lists, one with every enabled game and one with
 * the games allowed in random mode. startRandomGame reads those lists through selectNextGame, then
 * startGame builds an instance and starts it. Chat messages go to onPlayerChat, and when the
 * game's checkAnswer returns true, stopCurrentGame ends it and sets a global cooldown that blocks
 * both start paths until it expires. currentGame, cooldownUntil, lastGameName and roundRobinIndex
 * are changed under this instance's lock.
 */
package org.bralevan.axochat.games

import java.util.Collections
import java.util.Locale
import java.util.concurrent.ThreadLocalRandom
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.games.impl.CompletePhraseGame
import org.bralevan.axochat.games.impl.FastTypeGame
import org.bralevan.axochat.games.impl.GuessWordGame
import org.bralevan.axochat.games.impl.HiddenWordGame
import org.bralevan.axochat.games.impl.MathGame
import org.bralevan.axochat.games.impl.NumberGuessGame
import org.bralevan.axochat.games.impl.TriviaGame
import org.bralevan.axochat.games.impl.UnscrambleGame
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.entity.Player

/**
 * Open, with open members, so the whole manager can be subclassed or replaced.
 */
open class GameManager(open val plugin: AxoChat) {

    open val announcer = MessageAnnouncer(plugin)

    /**
     * Lowercase keys of the supported games whose enabled flag is true, in the order the config
     * lists them.
     */
    private val availableGames = ArrayList<String>()
    /**
     * Subset of availableGames that also has random-enabled true. selectNextGame picks from this
     * list when random-mode is on.
     */
    private val randomAvailableGames = ArrayList<String>()

    /**
     * Volatile, so getCurrentGame can read the latest value without taking the lock.
     */
    @Volatile
    private var currentGame: Game? = null

    /**
     * Epoch milliseconds. The starting value of 0 means nothing is on cooldown.
     */
    private var cooldownUntil: Long = 0
    /**
     * Set when a game starts and kept after it stops, so the next pick can avoid repeating the
     * game that just ended.
     */
    private var lastGameName: String? = null
    /**
     * Starts at -1 so the first increment in selectNextGame lands on index 0.
     */
    private var roundRobinIndex = -1

    init {
        // Runs during construction, so plugin.configManager must already be loaded when this
        // object is created.
        loadAvailableGames()
    }

    fun loadAvailableGames() {
        synchronized(this) {
            availableGames.clear()
            randomAvailableGames.clear()
            // The index is reset because the rebuilt list may be shorter, and an old index could
            // point past its end.
            roundRobinIndex = -1
        }

        val section = plugin.configManager.games.getConfigurationSection("games")
            ?: run {
                plugin.logger.warning("[AxoChat Games] No se encontró la sección 'games' en games.yml.")
                // With no section, both lists stay empty, so every later start attempt returns
                // false.
                return
            }

        // Validation only produces log warnings. A game with, say, a bad time-limit is still
        // loaded below if it is enabled.
        val validationWarnings = validateConfiguredGames(section)

        for (entry in validationWarnings.values) {
            for (warning in entry) {
                plugin.logger.warning("[AxoChat Games] $warning")
            }
        }

        val enabled = ArrayList<String>()
        val randomEnabled = ArrayList<String>()

        for (rawGameKey in section.getKeys(false)) {
            // Keys are matched without regard to case, so "Math" in the config is stored as
            // "math".
            val gameKey = rawGameKey.lowercase(Locale.ROOT)

            if (!SUPPORTED_GAMES.contains(gameKey)) {
                debug("Juego desconocido configurado en games.yml: $rawGameKey")
                continue
            }

            val gameSection = section.getConfigurationSection(rawGameKey)
            if (gameSection == null) {
                plugin.logger.warning("[AxoChat Games] La entrada '$rawGameKey' no es una sección válida.")
                continue
            }

            val enabledFlag = gameSection.getBoolean("enabled", true)
            // random-enabled falls back to enabled. Disabled games are skipped anyway, so a
            // missing flag effectively means true.
            val randomEnabledFlag = gameSection.getBoolean("random-enabled", enabledFlag)

            if (!enabledFlag) {
                debug("Juego omitido por enabled=false: $gameKey")
                continue
            }

            enabled.add(gameKey)

            if (randomEnabledFlag) {
                randomEnabled.add(gameKey)
            } else {
                debug("Juego omitido del random-mode por random-enabled=false: $gameKey")
            }
        }

        // Both lists are built locally first and then appended while the lock is held.
        synchronized(this) {
            availableGames.addAll(enabled)
            randomAvailableGames.addAll(randomEnabled)
        }

        if (availableGames.isEmpty()) {
            plugin.logger.warning("[AxoChat Games] No hay minijuegos habilitados en games.yml.")
        } else if (randomAvailableGames.isEmpty()) {
            plugin.logger.warning("[AxoChat Games] No hay minijuegos habilitados para random-mode.")
        }
    }

    @Synchronized
    open fun startRandomGame(): Boolean {
        // This check repeats the one in startGame on purpose. Rejecting here, before
        // selectNextGame runs, keeps a failed start from advancing roundRobinIndex or drawing a
        // random pick.
        if (currentGame != null) {
            return false
        }

        if (System.currentTimeMillis() < cooldownUntil) {
            return false
        }

        val gameName = selectNextGame() ?: return false

        return startGame(gameName)
    }

    @Synchronized
    open fun startGame(gameName: String): Boolean {
        if (currentGame != null) {
            return false
        }

        if (System.currentTimeMillis() < cooldownUntil) {
            return false
        }

        val normalizedName = gameName.lowercase(Locale.ROOT)

        // Only enabled games can start, even when the name is given directly, whether or not they
        // are random-enabled.
        if (!availableGames.contains(normalizedName)) {
            debug("Intento de iniciar juego no disponible: $gameName")
            return false
        }

        val game = createGameInstance(normalizedName)

        if (game == null) {
            plugin.logger.warning("[AxoChat Games] No existe implementación para el juego '$gameName'.")
            return false
        }

        // The game is recorded as current before start() runs, so it is already visible as the
        // active game while it starts up.
        currentGame = game
        lastGameName = normalizedName

        currentGame!!.start()

        debug("Juego iniciado: $normalizedName")
        return true
    }

    @Synchronized
    open fun stopCurrentGame() {
        // Does nothing when no game is running, and in that case the cooldown is left as it was.
        val game = currentGame ?: return

        debug("Juego detenido: ${game.getGameName()}")

        game.stop()

        currentGame = null

        // Looks up settings.global-cooldown in the games config first, then
        // games.behavior.global-cooldown in the main config, then uses 10. For example, 10 seconds
        // sets cooldownUntil to now + 10000 ms. A value of zero or less imposes no wait.
        val cooldown = plugin.configManager.games.getInt(
            "settings.global-cooldown",
            plugin.configManager.config.getInt("games.behavior.global-cooldown", 10)
        )

        cooldownUntil = System.currentTimeMillis() + (cooldown * 1000L)
    }

    open fun onPlayerChat(player: Player, message: String) {
        // Holding the lock makes check-then-stop a single step. If two players answer correctly,
        // the second call finds currentGame null and returns.
        synchronized(this) {
            val game = currentGame ?: return

            if (game.checkAnswer(player, message)) {
                // Re-entering the lock here works because synchronized in Kotlin on the JVM is
                // reentrant.
                stopCurrentGame()
            }
        }
    }

    private fun selectNextGame(): String? {
        // Random mode is on unless the config turns it off.
        val randomMode = plugin.configManager.config.getBoolean("games.auto-event.random-mode", true)
        val source = if (randomMode) randomAvailableGames else availableGames

        if (source.isEmpty()) {
            debug("No hay juegos disponibles para el modo ${if (randomMode) "aleatorio" else "secuencial"}.")
            return null
        }

        val avoidRepeat = plugin.configManager.config.getBoolean("games.behavior.avoid-consecutive-repeat", true)

        if (!randomMode) {
            // Example: with [a, b, c] and index -1, the index becomes 0. If lastGameName is "a"
            // and repeats are avoided, it moves on to 1 and "b" is returned.
            roundRobinIndex = (roundRobinIndex + 1) % source.size

            // Skip one position ahead when the next game would repeat the previous one
            if (avoidRepeat && source.size > 1 && lastGameName != null && source[roundRobinIndex].equals(lastGameName, true)) {
                roundRobinIndex = (roundRobinIndex + 1) % source.size
            }

            return source[roundRobinIndex]
        }

        // The pick works on a copy, so removing the previous game does not change the shared list.
        var pool = ArrayList(source)

        val previousGame = lastGameName

        // Example: with [math, trivia] and last game "math", the pool becomes [trivia]. With a
        // single game, nothing is removed, so that game can repeat.
        if (avoidRepeat && pool.size > 1 && previousGame != null) {
            pool.removeIf { it.equals(previousGame, true) }
        }

        if (pool.isEmpty()) {
            // Falls back to the full source list if the removal emptied the pool.
            pool = ArrayList(source)
        }

        return pool[ThreadLocalRandom.current().nextInt(pool.size)]
    }

    /**
     * Returns warnings keyed by lowercase game name, in config order. Supported games missing from
     * the config are added at the end. Entries with no problems are left out.
     */
    private fun validateConfiguredGames(section: ConfigurationSection): Map<String, List<String>> {
        val warnings = LinkedHashMap<String, List<String>>()
        val configuredKeys = LinkedHashSet<String>()

        for (rawGameKey in section.getKeys(false)) {
            val gameKey = rawGameKey.lowercase(Locale.ROOT)
            configuredKeys.add(gameKey)

            val gameWarnings = ArrayList<String>()

            if (!SUPPORTED_GAMES.contains(gameKey)) {
                gameWarnings.add("Juego configurado no soportado: '$rawGameKey'.")
                warnings[gameKey] = gameWarnings
                continue
            }

            val gameSection = section.getConfigurationSection(rawGameKey)
            if (gameSection == null) {
                gameWarnings.add("La configuración del juego '$rawGameKey' no es una sección válida.")
                warnings[gameKey] = gameWarnings
                continue
            }

            if (!gameSection.contains("enabled")) {
                gameWarnings.add("El juego '$rawGameKey' no define 'enabled'. Se usará el valor por defecto.")
            }

            if (!gameSection.contains("random-enabled")) {
                gameWarnings.add("El juego '$rawGameKey' no define 'random-enabled'. Se heredará desde 'enabled'.")
            }

            // A missing time-limit reads as -1, so it is reported the same way as a zero or
            // negative value.
            val timeLimit = gameSection.getInt("time-limit", -1)
            if (timeLimit <= 0) {
                gameWarnings.add("El juego '$rawGameKey' tiene 'time-limit' inválido: $timeLimit.")
            }

            validateGameSpecificSettings(gameKey, gameSection, gameWarnings)

            if (gameWarnings.isNotEmpty()) {
                warnings[gameKey] = gameWarnings
            }
        }

        for (defaultGame in SUPPORTED_GAMES) {
            if (!configuredKeys.contains(defaultGame)) {
                warnings[defaultGame] = listOf("Falta la sección de configuración para el juego '$defaultGame'.")
            }
        }

        return warnings
    }

    private fun validateGameSpecificSettings(
        gameKey: String,
        section: ConfigurationSection,
        warnings: MutableList<String>
    ) {
        when (gameKey) {

            "guess_word", "unscramble" -> {
                val words = section.getMapList("words")
                if (words.isEmpty()) {
                    warnings.add("El juego '$gameKey' no tiene palabras configuradas en 'words'.")
                }
            }

            "trivia" -> {
                val questions = section.getMapList("questions")
                if (questions.isEmpty()) {
                    warnings.add("El juego '$gameKey' no tiene preguntas configuradas en 'questions'.")
                }
            }

            "fast_type" -> {
                val phrases = section.getStringList("phrases")
                if (phrases.isEmpty()) {
                    warnings.add("El juego '$gameKey' no tiene frases configuradas en 'phrases'.")
                }
            }

            "math" -> {
                // The difficulty is compared in lowercase, so "Hard" is accepted.
                val difficulty = section.getString("difficulty", "easy")!!.lowercase(Locale.ROOT)
                if (!listOf("easy", "normal", "hard").contains(difficulty)) {
                    warnings.add("El juego '$gameKey' tiene dificultad inválida: '$difficulty'.")
                }
            }

            "number_guess" -> {
                // If both keys are missing, they read as 0 and 0, and the min >= max check reports
                // them as an invalid range.
                val min = section.getInt("min", 0)
                val max = section.getInt("max", 0)

                if (min >= max) {
                    warnings.add("El juego '$gameKey' tiene un rango inválido: min=$min, max=$max.")
                }
            }

            "complete_phrase" -> {
                val phrases = section.getMapList("phrases")
                if (phrases.isEmpty()) {
                    warnings.add("El juego '$gameKey' no tiene frases configuradas en 'phrases'.")
                }
            }
        }
    }

    /**
     * Returns null for any name with no case here. startGame logs that and refuses to start the
     * game.
     */
    private fun createGameInstance(name: String): Game? {
        return when (name.lowercase(Locale.ROOT)) {
            "guess_word" -> GuessWordGame(plugin, this)
            "trivia" -> TriviaGame(plugin, this)
            "hidden_word" -> HiddenWordGame(plugin, this)
            "fast_type" -> FastTypeGame(plugin, this)
            "math" -> MathGame(plugin, this)
            "unscramble" -> UnscrambleGame(plugin, this)
            "number_guess" -> NumberGuessGame(plugin, this)
            "complete_phrase" -> CompletePhraseGame(plugin, this)
            else -> null
        }
    }

    private fun debug(message: String) {
        // The debug flag is read on every call, so changing it in the config takes effect without
        // rebuilding this manager.
        if (plugin.configManager.config.getBoolean("debug.games", false)) {
            plugin.logger.info("[AxoChat Games Debug] $message")
        }
    }

    open fun getCurrentGame(): Game? = currentGame

    /**
     * Returns a read-only view rather than a copy, so callers see the changes a later
     * loadAvailableGames makes.
     */
    open fun getAvailableGames(): List<String> = Collections.unmodifiableList(availableGames)

    open fun getRandomAvailableGames(): List<String> = Collections.unmodifiableList(randomAvailableGames)

    companion object {
        // An immutable set that decides which config keys are accepted and which games are
        // reported as missing a section.
        private val SUPPORTED_GAMES: Set<String> = java.util.Set.of(
            "guess_word",
            "fast_type",
            "math",
            "unscramble",
            "trivia",
            "number_guess",
            "hidden_word",
            "complete_phrase"
        )
    }
}
