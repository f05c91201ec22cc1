/*
 * Runs the chat minigames one at a time. It reads the games section of the games configuration to
 * decide which game keys are enabled, picks the next game either in round-robin order or at
 * random, and creates and starts that game. It ends the game when a chat answer is accepted. At
 * most one game is held in currentGame. A new start is refused while a game runs or until the
 * cooldown that stopCurrentGame sets has expired. Configuration problems are gathered and logged
 * as warnings, but only unsupported keys, non-section entries and enabled=false actually keep a
 * game out of the lists.
 */
package org.bralevan.axochat.games;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.games.impl.CompletePhraseGame;
import org.bralevan.axochat.games.impl.FastTypeGame;
import org.bralevan.axochat.games.impl.GuessWordGame;
import org.bralevan.axochat.games.impl.HiddenWordGame;
import org.bralevan.axochat.games.impl.MathGame;
import org.bralevan.axochat.games.impl.NumberGuessGame;
import org.bralevan.axochat.games.impl.TriviaGame;
import org.bralevan.axochat.games.impl.UnscrambleGame;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;

public class GameManager {

    /**
     * Lowercase game keys accepted from configuration. Each key has a constructor branch in
     * createGameInstance, and validateConfiguredGames warns for any key that has no configuration
     * section.
     */
    private static final Set<String> SUPPORTED_GAMES = Set.of(
        "guess_word",
        "fast_type",
        "math",
        "unscramble",
        "trivia",
        "number_guess",
        "hidden_word",
        "complete_phrase"
    );

    private final AxoChat plugin;
    private final MessageAnnouncer announcer;
    /**
     * Volatile so that getCurrentGame, which does not take the lock, sees the value most recently
     * set or cleared under the monitor.
     */
    private volatile Game currentGame;
    /**
     * Epoch milliseconds before which no game may start. Zero means there is no cooldown until the
     * first game stops.
     */
    private long cooldownUntil = 0L;
    /**
     * Games with enabled true, in configuration order. startGame checks names against this list,
     * and sequential mode draws from it.
     */
    private final List<String> availableGames = new ArrayList<>();
    /**
     * The enabled games that also have random-enabled true. This list is used when random-mode is
     * on.
     */
    private final List<String> randomAvailableGames = new ArrayList<>();
    /**
     * Normalized name of the last game started, including games started by name. It is compared
     * when avoiding an immediate repeat.
     */
    private String lastGameName;
    /**
     * Starts at -1 so the first increment lands on index 0. It is reset on every reload because
     * the list contents may have changed.
     */
    private int roundRobinIndex = -1;

    public GameManager(AxoChat plugin) {
        this.plugin = plugin;
        this.announcer = new MessageAnnouncer(plugin);
        // Because loadAvailableGames is final, a subclass cannot override this constructor-time
        // call and run before its own fields are set.
        loadAvailableGames();
    }

    public AxoChat getPlugin() { return plugin; }

    public MessageAnnouncer getAnnouncer() { return announcer; }

    /**
     * Clears both lists under the lock and then reads configuration without holding it. The new
     * lists are filled in one second locked step, so callers never see a partly filled list.
     * Between the clear and the fill, startGame finds no games and returns false.
     */
    public final void loadAvailableGames() {
        synchronized (this) {
            availableGames.clear();
            randomAvailableGames.clear();
            roundRobinIndex = -1;
        }

        ConfigurationSection section = plugin.getConfigManager().getGames().getConfigurationSection("games");
        if (section == null) {
            plugin.getLogger().warning("[AxoChat Games] No se encontró la sección 'games' en games.yml.");
            return;
        }

        Map<String, List<String>> validationWarnings = validateConfiguredGames(section);
        for (Map.Entry<String, List<String>> entry : validationWarnings.entrySet()) {
            for (String warning : entry.getValue()) {
                plugin.getLogger().warning("[AxoChat Games] " + warning);
            }
        }

        List<String> enabled = new ArrayList<>();
        List<String> randomEnabled = new ArrayList<>();

        // Keys are compared in lowercase, so "Math" matches "math". The raw key is still used to
        // fetch the section, because the lookup is by the key as written.
        for (String rawGameKey : section.getKeys(false)) {
            String gameKey = rawGameKey.toLowerCase(Locale.ROOT);
            if (!SUPPORTED_GAMES.contains(gameKey)) {
                debug("Juego desconocido configurado en games.yml: " + rawGameKey);
                continue;
            }

            ConfigurationSection gameSection = section.getConfigurationSection(rawGameKey);
            if (gameSection == null) {
                plugin.getLogger().warning("[AxoChat Games] La entrada '" + rawGameKey + "' no es una sección válida.");
                continue;
            }

            boolean enabledFlag = gameSection.getBoolean("enabled", true);
            // random-enabled defaults to the enabled value, so a section with only enabled: true
            // joins both lists. enabled: false excludes the game from both lists whatever
            // random-enabled says.
            boolean randomEnabledFlag = gameSection.getBoolean("random-enabled", enabledFlag);
            if (!enabledFlag) {
                debug("Juego omitido por enabled=false: " + gameKey);
                continue;
            }

            enabled.add(gameKey);
            if (randomEnabledFlag) {
                randomEnabled.add(gameKey);
            } else {
                debug("Juego omitido del random-mode por random-enabled=false: " + gameKey);
            }
        }

        synchronized (this) {
            availableGames.addAll(enabled);
            randomAvailableGames.addAll(randomEnabled);
        }

        // Only the broader problem is reported: when no game is enabled at all, the random-mode
        // warning is skipped.
        if (availableGames.isEmpty()) {
            plugin.getLogger().warning("[AxoChat Games] No hay minijuegos habilitados en games.yml.");
        } else if (randomAvailableGames.isEmpty()) {
            plugin.getLogger().warning("[AxoChat Games] No hay minijuegos habilitados para random-mode.");
        }
    }

    /**
     * The running-game and cooldown checks repeat those in startGame. Exiting early keeps
     * selectNextGame from advancing roundRobinIndex while a start is blocked. The monitor is
     * reentrant, so the nested synchronized startGame call does not block.
     */
    public synchronized boolean startRandomGame() {
        if (currentGame != null || System.currentTimeMillis() < cooldownUntil) {
            return false;
        }

        String gameName = selectNextGame();
        // selectNextGame returns null when the list for the current mode is empty.
        return gameName != null && startGame(gameName);
    }

    /**
     * Accepts any letter case. Returns false when a game is running, the cooldown is active, the
     * name is not in availableGames, or no implementation exists. currentGame and lastGameName are
     * recorded before the game's start() is invoked.
     */
    public synchronized boolean startGame(String gameName) {
        if (currentGame != null || System.currentTimeMillis() < cooldownUntil) {
            return false;
        }

        String normalizedName = gameName.toLowerCase(Locale.ROOT);
        if (!availableGames.contains(normalizedName)) {
            debug("Intento de iniciar juego no disponible: " + gameName);
            return false;
        }

        Game game = createGameInstance(normalizedName);
        if (game == null) {
            plugin.getLogger().warning("[AxoChat Games] No existe implementación para el juego '" + gameName + "'.");
            return false;
        }

        currentGame = game;
        lastGameName = normalizedName;
        currentGame.start();
        debug("Juego iniciado: " + normalizedName);
        return true;
    }

    /**
     * Does nothing, and sets no cooldown, when no game is running. The cooldown seconds come from
     * settings.global-cooldown in the games file, then from games.behavior.global-cooldown in the
     * main config, then default to 10. With 10, cooldownUntil becomes now + 10000 ms. The 1000L
     * factor keeps the product a long.
     */
    public synchronized void stopCurrentGame() {
        if (currentGame != null) {
            debug("Juego detenido: " + currentGame.getGameName());
            currentGame.stop();
            currentGame = null;

            int cooldown = plugin.getConfigManager().getGames().getInt(
                "settings.global-cooldown",
                plugin.getConfigManager().getConfig().getInt("games.behavior.global-cooldown", 10)
            );
            cooldownUntil = System.currentTimeMillis() + (cooldown * 1000L);
        }
    }

    /**
     * The answer check and the stop run under one lock. If two players answer at once, the second
     * finds currentGame already null and cannot also win.
     */
    public void onPlayerChat(Player player, String message) {
        synchronized (this) {
            if (currentGame != null && currentGame.checkAnswer(player, message)) {
                stopCurrentGame();
            }
        }
    }

    /**
     * Reads random-mode on every call. It must run while the lock is held, as it does from
     * startRandomGame, because it mutates roundRobinIndex.
     */
    private String selectNextGame() {
        boolean randomMode = plugin.getConfigManager().getConfig().getBoolean("games.auto-event.random-mode", true);
        List<String> source = randomMode ? randomAvailableGames : availableGames;
        if (source.isEmpty()) {
            debug("No hay juegos disponibles para el modo " + (randomMode ? "aleatorio" : "secuencial") + ".");
            return null;
        }

        boolean avoidRepeat = plugin.getConfigManager().getConfig().getBoolean("games.behavior.avoid-consecutive-repeat", true);

        if (!randomMode) {
            // Example: for [math, trivia, fast_type], index -1 becomes 0 (math). If math was
            // started last and avoid-repeat is on, the index moves one more step to trivia. The
            // extra step is only taken when the list has more than one entry.
            roundRobinIndex = (roundRobinIndex + 1) % source.size();
            if (avoidRepeat && source.size() > 1 && lastGameName != null && source.get(roundRobinIndex).equalsIgnoreCase(lastGameName)) {
                roundRobinIndex = (roundRobinIndex + 1) % source.size();
            }
            return source.get(roundRobinIndex);
        }

        // Works on a copy so that removing the last game never alters the stored list. Example:
        // [math, trivia] with last game math leaves a pool of [trivia].
        List<String> pool = new ArrayList<>(source);
        if (avoidRepeat && pool.size() > 1 && lastGameName != null) {
            pool.removeIf(game -> game.equalsIgnoreCase(lastGameName));
        }
        // Falls back to the whole source if the removal left nothing to draw from.
        if (pool.isEmpty()) {
            pool = new ArrayList<>(source);
        }

        return pool.get(ThreadLocalRandom.current().nextInt(pool.size()));
    }

    /**
     * Only collects messages and does not change which games load. Warnings are keyed by
     * lowercased game key, in configuration order, followed by supported games that have no
     * section. Games with no warnings get no entry.
     */
    private Map<String, List<String>> validateConfiguredGames(ConfigurationSection section) {
        Map<String, List<String>> warnings = new LinkedHashMap<>();
        Set<String> configuredKeys = new LinkedHashSet<>();

        for (String rawGameKey : section.getKeys(false)) {
            String gameKey = rawGameKey.toLowerCase(Locale.ROOT);
            configuredKeys.add(gameKey);

            List<String> gameWarnings = new ArrayList<>();
            if (!SUPPORTED_GAMES.contains(gameKey)) {
                gameWarnings.add("Juego configurado no soportado: '" + rawGameKey + "'.");
                warnings.put(gameKey, gameWarnings);
                continue;
            }

            ConfigurationSection gameSection = section.getConfigurationSection(rawGameKey);
            if (gameSection == null) {
                gameWarnings.add("La configuración del juego '" + rawGameKey + "' no es una sección válida.");
                warnings.put(gameKey, gameWarnings);
                continue;
            }

            if (!gameSection.contains("enabled")) {
                gameWarnings.add("El juego '" + rawGameKey + "' no define 'enabled'. Se usará el valor por defecto.");
            }

            if (!gameSection.contains("random-enabled")) {
                gameWarnings.add("El juego '" + rawGameKey + "' no define 'random-enabled'. Se heredará desde 'enabled'.");
            }

            // The -1 default makes a missing time-limit count as invalid; zero is also flagged.
            int timeLimit = gameSection.getInt("time-limit", -1);
            if (timeLimit <= 0) {
                gameWarnings.add("El juego '" + rawGameKey + "' tiene 'time-limit' inválido: " + timeLimit + ".");
            }

            validateGameSpecificSettings(gameKey, gameSection, gameWarnings);
            if (!gameWarnings.isEmpty()) {
                warnings.put(gameKey, gameWarnings);
            }
        }

        // Set.of has no defined iteration order, so the missing-section warnings may be logged in
        // any order.
        for (String supportedGame : SUPPORTED_GAMES) {
            if (!configuredKeys.contains(supportedGame)) {
                warnings.put(
                    supportedGame,
                    List.of("Falta la sección de configuración para el juego '" + supportedGame + "'.")
                );
            }
        }

        return warnings;
    }

    /**
     * Appends to the caller's list. hidden_word reaches the empty default branch and gets no
     * content checks.
     */
    private void validateGameSpecificSettings(String gameKey, ConfigurationSection section, List<String> warnings) {
        switch (gameKey) {
            case "guess_word", "unscramble" -> {
                if (section.getMapList("words").isEmpty()) {
                    warnings.add("El juego '" + gameKey + "' no tiene palabras configuradas en 'words'.");
                }
            }
            case "fast_type" -> {
                if (section.getStringList("phrases").isEmpty()) {
                    warnings.add("El juego '" + gameKey + "' no tiene frases configuradas en 'phrases'.");
                }
            }
            case "trivia" -> {
                if (section.getMapList("questions").isEmpty()) {
                    warnings.add("El juego '" + gameKey + "' no tiene preguntas configuradas en 'questions'.");
                }
            }
            case "number_guess" -> {
                // Both bounds default to 0, so a section missing both is flagged. min=1, max=100
                // passes; min=5, max=5 is flagged because the range must be strictly increasing.
                int min = section.getInt("min", 0);
                int max = section.getInt("max", 0);
                if (min >= max) {
                    warnings.add("El juego '" + gameKey + "' tiene un rango inválido: min=" + min + ", max=" + max + ".");
                }
            }
            case "complete_phrase" -> {
                if (section.getMapList("phrases").isEmpty()) {
                    warnings.add("El juego '" + gameKey + "' no tiene frases configuradas en 'phrases'.");
                }
            }
            case "math" -> {
                // Lowercased before comparison, so "HARD" is accepted; the warning shows the
                // lowercased value.
                String difficulty = section.getString("difficulty", "easy").toLowerCase(Locale.ROOT);
                if (!List.of("easy", "normal", "hard").contains(difficulty)) {
                    warnings.add("El juego '" + gameKey + "' tiene dificultad inválida: '" + difficulty + "'.");
                }
            }
            default -> {
            }
        }
    }

    /**
     * Each game receives the plugin and this manager. A null result is reported by startGame as a
     * missing implementation.
     */
    private Game createGameInstance(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "guess_word" -> new GuessWordGame(plugin, this);
            case "fast_type" -> new FastTypeGame(plugin, this);
            case "math" -> new MathGame(plugin, this);
            case "unscramble" -> new UnscrambleGame(plugin, this);
            case "trivia" -> new TriviaGame(plugin, this);
            case "number_guess" -> new NumberGuessGame(plugin, this);
            case "hidden_word" -> new HiddenWordGame(plugin, this);
            case "complete_phrase" -> new CompletePhraseGame(plugin, this);
            default -> null;
        };
    }

    /**
     * The debug.games flag is read on every call rather than cached.
     */
    private void debug(String message) {
        if (plugin.getConfigManager().getConfig().getBoolean("debug.games", false)) {
            plugin.getLogger().info("[AxoChat Games Debug] " + message);
        }
    }

    public Game getCurrentGame() { return currentGame; }

    /**
     * Returns a read-only view, not a copy, so callers see the contents that later reloads put in
     * place.
     */
    public List<String> getAvailableGames() { return Collections.unmodifiableList(availableGames); }

    public List<String> getRandomAvailableGames() { return Collections.unmodifiableList(randomAvailableGames); }
}
