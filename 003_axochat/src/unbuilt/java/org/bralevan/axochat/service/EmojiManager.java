/*
 * Turns chat text into emoji in two passes: colon-wrapped names such as :fire: are looked up
 * case-insensitively in one map, then literal face tokens such as :) are replaced from a second
 * map. reload() builds both maps from several layered sources and publishes them as read-only
 * snapshots in volatile fields, so another thread sees either the old set or the new one, never a
 * half-built one. Parsed strings are kept in a bounded cache that reload empties. The same maps
 * also answer reaction lookups, first-match searches and listings, and translation and first-match
 * search do nothing while the chat-emojis module is off.
 */
package org.bralevan.axochat.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axochat.AxoChat;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public final class EmojiManager {

    public static final String USE_PERMISSION = "axochat.emojis.use";

    /**
     * Captures the name between colons using letters, digits, underscore, plus and hyphen only, so
     * ':smile:' yields 'smile' while ': smile:' is not matched because of the space.
     */
    private static final Pattern NAMED_EMOJI_PATTERN = Pattern.compile(":([a-zA-Z0-9_+\\-]+):");
    /**
     * Upper bound on cached parses; reaching it clears the whole cache rather than evicting single
     * entries.
     */
    private static final int MAX_PARSE_CACHE_SIZE = 4096;

    private final AxoChat plugin;
    /**
     * Maps raw input to its translated text; it is also the lock that orders clearing against
     * insertion across reload and parse.
     */
    private final Map<String, String> parseCache = new ConcurrentHashMap<>();
    /**
     * Keys are normalised names, lowercase and without colons; the field is replaced whole on
     * reload and never mutated.
     */
    private volatile Map<String, String> namedEmojis = Map.of();
    private volatile Map<String, String> faceEmojis = Map.of();
    /**
     * Face keys ordered longest first; parseEmojis also compares this list by identity to detect a
     * reload that happened during a parse.
     */
    private volatile List<String> faceTokens = List.of();

    public EmojiManager(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Cached results depend on the maps, so the cache is emptied after they are rebuilt.
     */
    public void reload() {
        FileConfiguration emojisConfig = plugin.getConfigManager().getEmojis();
        Map<String, String> loadedNamed = new LinkedHashMap<>();
        Map<String, String> loadedFaces = new LinkedHashMap<>();

        // Sources run from weakest to strongest: the hard-coded set, the bundled emojis.yml, the
        // chat-emojis sections of the main config, then the emojis config file. Each later put
        // overwrites an earlier key, so a server can redefine 'heart' without touching the jar.
        loadMinimalFallbacks(loadedNamed, loadedFaces);
        loadBundledDefaults(loadedNamed, loadedFaces);
        loadLegacyFallbacks(loadedNamed, loadedFaces);
        if (emojisConfig != null) {
            // Named keys are normalised but face keys are not, so faces such as ':P' and ':p' stay
            // distinct.
            loadConfiguredSection(emojisConfig.getConfigurationSection("emojis"), loadedNamed, true);
            loadConfiguredSection(emojisConfig.getConfigurationSection("faces"), loadedFaces, false);
        }

        namedEmojis = Collections.unmodifiableMap(new LinkedHashMap<>(loadedNamed));
        faceEmojis = Collections.unmodifiableMap(new LinkedHashMap<>(loadedFaces));
        // Longest tokens first so that longer faces win over their prefixes
        faceTokens = loadedFaces.keySet().stream()
                .sorted(Comparator.comparingInt(String::length).reversed())
                .toList();
        // Clearing under the same lock used for insertion means a parse that started before this
        // reload cannot add its stale result afterwards, because its faceTokens check now fails.
        synchronized (parseCache) {
            parseCache.clear();
        }
    }

    public String translate(String input) {
        return parseEmojis(input);
    }

    /**
     * A null player skips the permission check and gets translation; a player without the
     * permission gets the text back untouched.
     */
    public String parseEmojis(Player player, String input) {
        if (player != null && !player.hasPermission(USE_PERMISSION)) {
            return input == null ? "" : input;
        }
        return parseEmojis(input);
    }

    public String parseEmojis(String input) {
        // Null becomes an empty string, so callers never receive null.
        if (input == null || input.isEmpty() || !isEnabled()) {
            return input == null ? "" : input;
        }

        // Text containing no colon is returned unchanged before the cache or either pass is
        // consulted.
        if (input.indexOf(':') < 0) {
            return input;
        }

        String cached = parseCache.get(input);
        if (cached != null) {
            return cached;
        }

        // Snapshot of the face list. If a reload replaces it during translation, the identity
        // check below fails and the possibly mixed result is returned but not cached.
        List<String> tokensAtStart = faceTokens;
        // Named codes are replaced first, so a code written ':Dog:' becomes its emoji before a
        // face such as ':D' could match inside it.
        String translated = replaceFaceEmojis(replaceNamedEmojis(input));
        synchronized (parseCache) {
            if (faceTokens == tokensAtStart) {
                cacheParsed(input, translated);
            }
        }
        return translated;
    }

    /**
     * Returns the earliest trigger: the first named code that resolves, compared with each face's
     * first occurrence, keeping the lowest start. On a tie the named code stays because the
     * comparison is strict. For 'hi :) :wave:' the face at index 3 beats the name at index 6.
     */
    public Optional<EmojiMatch> findFirstMatch(String input) {
        if (input == null || input.isBlank() || !isEnabled()) {
            return Optional.empty();
        }

        EmojiMatch firstMatch = null;
        Matcher namedMatcher = NAMED_EMOJI_PATTERN.matcher(input);
        // Unknown names such as ':nope:' are skipped, so a later known name can still be the named
        // candidate.
        while (namedMatcher.find()) {
            String trigger = namedMatcher.group();
            String emoji = namedEmojis.get(normalizeKey(namedMatcher.group(1)));
            if (emoji == null) {
                continue;
            }
            firstMatch = new EmojiMatch(trigger, emoji, namedMatcher.start());
            break;
        }

        // Faces come longest first, so when two start at the same index the longer one is kept.
        for (String faceToken : faceTokens) {
            int index = input.indexOf(faceToken);
            if (index < 0) {
                continue;
            }
            EmojiMatch candidate = new EmojiMatch(faceToken, faceEmojis.get(faceToken), index);
            if (firstMatch == null || candidate.position() < firstMatch.position()) {
                firstMatch = candidate;
            }
        }

        return Optional.ofNullable(firstMatch);
    }

    /**
     * Tries an exact face key, then a colon-wrapped name, then a bare name, and finally the emoji
     * character itself; returns null when none fits.
     */
    public String resolveReactionToken(String token) {
        if (token == null || token.isBlank()) {
            return null;
        }

        if (faceEmojis.containsKey(token)) {
            return faceEmojis.get(token);
        }

        // A colon-wrapped token that is not a known name returns null here and does not fall
        // through to the value search.
        if (token.startsWith(":") && token.endsWith(":") && token.length() > 2) {
            return namedEmojis.get(normalizeKey(token.substring(1, token.length() - 1)));
        }

        // Bare names are case-insensitive: 'Heart' normalises to 'heart'.
        String normalized = normalizeKey(token);
        if (namedEmojis.containsKey(normalized)) {
            return namedEmojis.get(normalized);
        }

        // Reverse lookup lets the emoji itself be used as a token; named values are searched
        // before face values.
        return namedEmojis.values().stream()
                .filter(value -> value.equals(token))
                .findFirst()
                .orElseGet(() -> faceEmojis.values().stream()
                        .filter(value -> value.equals(token))
                        .findFirst()
                        .orElse(null));
    }

    /**
     * Named codes come out as ':key:', followed by faces longest first; the set drops a face that
     * equals an already wrapped name.
     */
    public List<String> getReactionTokens() {
        Set<String> tokens = new LinkedHashSet<>();
        namedEmojis.keySet().forEach(key -> tokens.add(":" + key + ":"));
        tokens.addAll(faceTokens);
        return List.copyOf(tokens);
    }

    public List<EmojiEntry> getNamedEmojiEntries() {
        return namedEmojis.entrySet().stream()
                .map(entry -> new EmojiEntry(entry.getKey(), entry.getValue()))
                .toList();
    }

    public int getNamedEmojiCount() {
        return namedEmojis.size();
    }

    public int getFaceEmojiCount() {
        return faceEmojis.size();
    }

    /**
     * Module state is read on every call, so toggling chat-emojis takes effect without a reload.
     */
    public boolean isEnabled() {
        return plugin.getModuleManager() != null
                && plugin.getModuleManager().isModuleEnabled("chat-emojis");
    }

    private String replaceNamedEmojis(String input) {
        Matcher matcher = NAMED_EMOJI_PATTERN.matcher(input);
        StringBuilder result = new StringBuilder();
        while (matcher.find()) {
            String replacement = namedEmojis.get(normalizeKey(matcher.group(1)));
            // quoteReplacement keeps a '$' or '\' in an emoji value from being read as a group
            // reference; unknown names are written back as their original text.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement != null ? replacement : matcher.group()));
        }
        matcher.appendTail(result);
        return result.toString();
    }

    private String replaceFaceEmojis(String input) {
        String translated = input;
        for (String faceToken : faceTokens) {
            String replacement = faceEmojis.get(faceToken);
            // Each face replaces all its occurrences before any shorter face runs. With faces
            // ':DD' and ':D', the text ':DD' becomes one emoji instead of the ':D' emoji followed
            // by 'D'.
            if (replacement != null && translated.contains(faceToken)) {
                translated = translated.replace(faceToken, replacement);
            }
        }
        return translated;
    }

    private void loadConfiguredSection(ConfigurationSection section, Map<String, String> target, boolean normalizeKeys) {
        if (section == null) {
            return;
        }

        // Only top-level keys are read. Missing or blank values are skipped, and a key that
        // normalises to blank is dropped.
        for (String key : section.getKeys(false)) {
            String value = section.getString(key);
            if (value == null || value.isBlank()) {
                continue;
            }

            String targetKey = normalizeKeys ? normalizeKey(key) : key;
            if (targetKey.isBlank()) {
                continue;
            }
            target.put(targetKey, value);
        }
    }

    private void loadBundledDefaults(Map<String, String> loadedNamed, Map<String, String> loadedFaces) {
        // try-with-resources closes the stream; when the resource is missing, the hard-coded
        // fallbacks stay as they are.
        try (InputStream defaultStream = plugin.getResource("emojis.yml")) {
            if (defaultStream == null) {
                return;
            }

            YamlConfiguration bundledConfig = YamlConfiguration.loadConfiguration(
                    new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            loadConfiguredSection(bundledConfig.getConfigurationSection("emojis"), loadedNamed, true);
            loadConfiguredSection(bundledConfig.getConfigurationSection("faces"), loadedFaces, false);
        } catch (IOException exception) {
            plugin.getLogger().warning("No se pudo cargar la lista interna de emojis: " + exception.getMessage());
        }
    }

    private void loadLegacyFallbacks(Map<String, String> loadedNamed, Map<String, String> loadedFaces) {
        // Reads chat-emojis.custom into the names and chat-emojis.faces into the faces from the
        // main config; these override the bundled file but give way to the emojis config.
        ConfigurationSection legacySection = plugin.getConfigManager().getConfig().getConfigurationSection("chat-emojis.custom");
        loadConfiguredSection(legacySection, loadedNamed, true);
        ConfigurationSection legacyFaces = plugin.getConfigManager().getConfig().getConfigurationSection("chat-emojis.faces");
        loadConfiguredSection(legacyFaces, loadedFaces, false);
    }

    private void loadMinimalFallbacks(Map<String, String> namedTarget, Map<String, String> facesTarget) {
        // The loader maps are still empty here, so putIfAbsent always inserts, and every later
        // source may overwrite these entries.
        namedTarget.putIfAbsent("music", "🎵");
        namedTarget.putIfAbsent("heart", "❤️");
        namedTarget.putIfAbsent("smile", "😄");
        namedTarget.putIfAbsent("wave", "👋");
        namedTarget.putIfAbsent("fire", "🔥");

        facesTarget.putIfAbsent(":D", "😄");
        facesTarget.putIfAbsent(":)", "🙂");
        facesTarget.putIfAbsent(":(", "🙁");
        facesTarget.putIfAbsent(":P", "😛");
    }

    /**
     * Trims, lowercases with the root locale and strips one pair of surrounding colons: ' :Fire: '
     * becomes 'fire', while ':' and '::' stay as they are because they are not longer than two
     * characters.
     */
    private String normalizeKey(String key) {
        String normalized = key == null ? "" : key.trim().toLowerCase(Locale.ROOT);
        if (normalized.startsWith(":") && normalized.endsWith(":") && normalized.length() > 2) {
            return normalized.substring(1, normalized.length() - 1);
        }
        return normalized;
    }

    private void cacheParsed(String input, String translated) {
        // Callers hold the parseCache lock, so the size check and the put happen together with
        // respect to other inserts.
        if (parseCache.size() >= MAX_PARSE_CACHE_SIZE) {
            parseCache.clear();
        }
        parseCache.put(input, translated);
    }

    public record EmojiEntry(String code, String emoji) {
    }

    /**
     * position is the index in the input where trigger starts.
     */
    public record EmojiMatch(String trigger, String emoji, int position) {
    }
}
