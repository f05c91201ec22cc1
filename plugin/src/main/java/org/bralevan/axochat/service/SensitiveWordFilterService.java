/*
 * Checks player text on chat, signs, books and anvils against a set of blocked words. Matching
 * happens after normalisation, so case, accents, full-width letters and, by default, punctuation
 * and spaces do not hide a word. The set is filled from the banned-words file, extra entries in
 * the main config, cloud lists cached on disk and fresh downloads of those lists, which are
 * written back to the cache for the next reload. filter() either blocks the message and tells the
 * player, or returns it with the matches replaced.
 */
package org.bralevan.axochat.service;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.Normalizer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.manager.MessageParser;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;

public final class SensitiveWordFilterService {

    public enum Surface {
        CHAT, SIGN, BOOK, ANVIL
    }

    /**
     * allowed is false only for the CANCEL action; message holds the text to use, which may be
     * masked.
     */
    public record FilterResult(boolean allowed, String message, List<String> matchedWords) {
        private static FilterResult allowed(String message) {
            return new FilterResult(true, message, List.of());
        }

        private static FilterResult blocked(String message, List<String> matchedWords) {
            return new FilterResult(false, message, List.copyOf(matchedWords));
        }
    }

    private final AxoChat plugin;
    /**
     * Concurrent because refreshCloudWords adds to it on a background thread while filter iterates
     * it.
     */
    private final Set<String> words = ConcurrentHashMap.newKeySet();
    private final HttpClient httpClient = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(5))
            .build();

    public SensitiveWordFilterService(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Clearing first drops words that were removed from every source. Cached cloud lists load at
     * once, while downloads finish after this method returns.
     */
    public void reload() {
        words.clear();
        loadLocalWords();
        loadCachedCloudWords();
        refreshCloudWords();
    }

    public FilterResult filter(Player player, String input, Surface surface) {
        if (input == null || input.isEmpty()) {
            return FilterResult.allowed(input);
        }
        // A null player skips only the bypass check, so text with no player is still filtered.
        if (!isSurfaceEnabled(surface) || (player != null && player.hasPermission("axochat.filter.bypass"))) {
            return FilterResult.allowed(input);
        }

        String normalizedInput = normalize(input);
        List<String> matched = new ArrayList<>();
        // Words are normalised on every check. A word that normalises to nothing, such as '!!!'
        // with punctuation ignored, can never match.
        for (String word : words) {
            String normalizedWord = normalize(word);
            if (!normalizedWord.isBlank() && normalizedInput.contains(normalizedWord)) {
                matched.add(word);
            }
        }
        if (matched.isEmpty()) {
            return FilterResult.allowed(input);
        }

        FileConfiguration bannedWords = plugin.getConfigManager().getBannedWords();
        // Any action other than CANCEL, compared case-insensitively, falls through to replacement.
        String action = bannedWords.getString("action", "REPLACE");
        if ("CANCEL".equalsIgnoreCase(action)) {
            if (player != null) {
                player.sendMessage(MessageParser.parse(plugin, player,
                        plugin.getLanguageManager().getMessage(player, "chat.banned-word", "<red>Tu mensaje contiene palabras bloqueadas.</red>")));
            }
            return FilterResult.blocked(input, matched);
        }

        String replacement = bannedWords.getString("replace-with", "***");
        String filtered = input;
        for (String word : matched) {
            // (?iu) matches the literal word in any case, Unicode-aware, and quoteReplacement
            // keeps a '$' in the mask literal: with word 'bad' and mask '***', 'So BAD' becomes
            // 'So ***'.
            filtered = filtered.replaceAll("(?iu)" + Pattern.quote(word), Matcher.quoteReplacement(replacement));
        }
        // The match was only found after normalization, so the literal replace changed nothing
        if (filtered.equals(input)
                && plugin.getConfigManager().getConfig().getBoolean("filters.words.replace-obfuscated-with-full-mask", false)) {
            // With the full-mask option on, the whole message becomes the mask, so 'b.a.d' turns
            // into '***'.
            filtered = replacement;
        }
        return FilterResult.allowed(filtered);
    }

    private void loadLocalWords() {
        FileConfiguration bannedWords = plugin.getConfigManager().getBannedWords();
        // Turning banned-words off also skips filters.words.extra, but cloud lists still load.
        if (!bannedWords.getBoolean("enabled", true)) {
            return;
        }
        for (String word : bannedWords.getStringList("words")) {
            if (word != null && !word.isBlank()) {
                words.add(word.trim());
            }
        }
        for (String word : plugin.getConfigManager().getConfig().getStringList("filters.words.extra")) {
            if (word != null && !word.isBlank()) {
                words.add(word.trim());
            }
        }
    }

    private void loadCachedCloudWords() {
        if (!plugin.getConfigManager().getConfig().getBoolean("filters.words.cloud.enabled", false)) {
            return;
        }
        // Every .txt file in the filters folder is read, whether or not its URL is still
        // configured.
        Path folder = cloudCacheFolder();
        try {
            Files.createDirectories(folder);
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(folder, "*.txt")) {
                for (Path path : stream) {
                    addLines(Files.readAllLines(path, StandardCharsets.UTF_8));
                }
            }
        } catch (Exception exception) {
            // A failure aborts the rest of the cache load and is logged only at fine level.
            plugin.getLogger().fine("No se pudo cargar cache de filtros cloud: " + exception.getMessage());
        }
    }

    private void refreshCloudWords() {
        if (!plugin.getConfigManager().getConfig().getBoolean("filters.words.cloud.enabled", false)) {
            return;
        }
        List<String> urls = plugin.getConfigManager().getConfig().getStringList("filters.words.cloud.urls");
        if (urls.isEmpty()) {
            return;
        }

        // Runs on the common fork-join pool, so words from downloads arrive after reload has
        // returned.
        CompletableFuture.runAsync(() -> {
            for (String url : urls) {
                if (url == null || url.isBlank()) {
                    continue;
                }
                try {
                    // The connect timeout comes from the shared client (5 s); this 8 s limit
                    // applies to the whole request.
                    HttpRequest request = HttpRequest.newBuilder(URI.create(url.trim()))
                            .timeout(Duration.ofSeconds(8))
                            .GET()
                            .build();
                    HttpResponse<String> response = httpClient.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
                    // Non-2xx responses are skipped and leave any earlier cached copy in place.
                    if (response.statusCode() < 200 || response.statusCode() >= 300) {
                        continue;
                    }
                    List<String> lines = response.body().lines().toList();
                    addLines(lines);
                    Files.createDirectories(cloudCacheFolder());
                    // The file name is the hex digest of the URL as configured, so each URL keeps
                    // a single cache file, which the next reload reads.
                    Files.writeString(cloudCacheFolder().resolve(hash(url) + ".txt"), response.body(), StandardCharsets.UTF_8);
                } catch (Exception exception) {
                    // A failure on one URL is logged, and the loop moves on to the next URL.
                    plugin.getLogger().fine("No se pudo actualizar filtro cloud " + url + ": " + exception.getMessage());
                }
            }
        });
    }

    private void addLines(List<String> lines) {
        // The ignore list is read and normalised on each call, so ignored entries match cloud
        // words regardless of case or punctuation.
        List<String> ignored = plugin.getConfigManager().getConfig().getStringList("filters.words.cloud.ignored");
        Set<String> ignoredNormalized = new LinkedHashSet<>();
        for (String value : ignored) {
            ignoredNormalized.add(normalize(value));
        }
        for (String line : lines) {
            String word = line == null ? "" : line.trim();
            // Lines starting with '#' are treated as comments and never become words.
            if (word.isBlank() || word.startsWith("#") || ignoredNormalized.contains(normalize(word))) {
                continue;
            }
            words.add(word);
        }
    }

    private boolean isSurfaceEnabled(Surface surface) {

        // Each surface maps to a filters.surfaces key, and each key defaults to true.
        String key = switch (surface) {
        case CHAT -> "chat";
        case SIGN -> "signs";
        case BOOK -> "books";
        case ANVIL -> "anvils";
        };
        return plugin.getConfigManager().getConfig().getBoolean("filters.surfaces." + key, true);
    }

    /**
     * Example: 'Ｃａｆé!' becomes 'Café!' after half-width mapping, then 'cafe' once marks, case and
     * punctuation are removed.
     */
    private String normalize(String input) {
        StringBuilder builder = new StringBuilder();
        // Strip diacritics after decomposition
        String text = Normalizer.normalize(toHalfWidth(input), Normalizer.Form.NFD)
                .replaceAll("\\p{M}", "")
                .toLowerCase(Locale.ROOT);
        // Read on every call; with it off, spaces and symbols are kept and must match exactly.
        boolean ignorePunctuation = plugin.getConfigManager().getConfig().getBoolean("filters.words.ignore-punctuation", true);
        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);
            if (!ignorePunctuation || Character.isLetterOrDigit(character)) {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    // Maps full-width ASCII forms and the ideographic space to their half-width equivalents
    private String toHalfWidth(String input) {
        StringBuilder builder = new StringBuilder(input.length());
        for (char character : input.toCharArray()) {
            if (character == '　') {
                builder.append(' ');
            } else if (character >= '！' && character <= '～') {
                // The full-width block sits 0xFEE0 above ASCII: '！' (U+FF01) minus 0xFEE0 gives
                // '!' (U+0021).
                builder.append((char) (character - 0xFEE0));
            } else {
                builder.append(character);
            }
        }
        return builder.toString();
    }

    private Path cloudCacheFolder() {
        return plugin.getDataFolder().toPath().resolve("filters");
    }

    /**
     * Returns 32 lowercase hex characters, two per digest byte; %02x prints a negative byte as its
     * unsigned value.
     */
    private String hash(String input) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        byte[] bytes = digest.digest(input.getBytes(StandardCharsets.UTF_8));
        StringBuilder builder = new StringBuilder();
        for (byte value : bytes) {
            builder.append(String.format("%02x", value));
        }
        return builder.toString();
    }
}
