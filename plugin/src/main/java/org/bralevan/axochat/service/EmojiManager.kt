/*
 * Holds two emoji tables, named codes written as :name: and literal text faces, and rewrites chat
 * text by swapping either kind for its emoji. reload() builds both tables from four sources in
 * rising priority and publishes them as read-only maps through volatile fields, so readers on
 * other threads see either the old set or the new one. parseEmojis() replaces named codes before
 * faces and memoizes results in parseCache, whose entries are tied to a generation counter bumped
 * on each reload. findFirstMatch() and resolveReactionToken() query the same tables without
 * changing text.
 */
package org.bralevan.axochat.service

import java.io.IOException
import java.io.InputStreamReader
import java.nio.charset.StandardCharsets
import java.util.Collections
import java.util.Optional
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Matcher
import java.util.regex.Pattern

import org.bralevan.axochat.AxoChat
import org.bukkit.configuration.ConfigurationSection
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.Player

class EmojiManager(private val plugin: AxoChat) {

    @JvmRecord
    data class EmojiMatch(val trigger: String, val emoji: String, val position: Int)

    @JvmRecord
    data class EmojiEntry(val code: String, val emoji: String)

    private val parseCache = ConcurrentHashMap<String, String>()
    @Volatile private var namedEmojis: Map<String, String> = emptyMap()
    @Volatile private var faceEmojis: Map<String, String> = emptyMap()
    /**
     * Face keys ordered longest first so a longer face is tried before any shorter face it
     * contains, e.g. a face ":DD" before ":D".
     */
    @Volatile private var faceTokens: List<String> = emptyList()
    /**
     * Bumped under the parseCache lock on each reload; a parse that began under an older value
     * does not store its result.
     */
    @Volatile private var cacheGeneration = 0

    fun reload() {
        val emojisConfig = plugin.configManager.getEmojis()
        val loadedNamed = LinkedHashMap<String, String>()
        val loadedFaces = LinkedHashMap<String, String>()

        // Minimal fallbacks go in first and the later loaders overwrite with put, so priority
        // rises through the bundled file, then the main config's chat-emojis sections, then the
        // emojis config, which wins.
        loadMinimalFallbacks(loadedNamed, loadedFaces)
        loadBundledDefaults(loadedNamed, loadedFaces)
        loadLegacyFallbacks(loadedNamed, loadedFaces)

        if (emojisConfig != null) {
            loadConfiguredSection(emojisConfig.getConfigurationSection("emojis"), loadedNamed, normalizeKeys = true)
            loadConfiguredSection(emojisConfig.getConfigurationSection("faces"), loadedFaces, normalizeKeys = false)
        }

        namedEmojis = Collections.unmodifiableMap(LinkedHashMap(loadedNamed))
        faceEmojis = Collections.unmodifiableMap(LinkedHashMap(loadedFaces))
        faceTokens = loadedFaces.keys
            .sortedByDescending { it.length }
        /**
         * Results built from the previous maps must not outlive a reload, nor be cached after it.
         */
        synchronized(parseCache) {
            cacheGeneration++
            parseCache.clear()
        }
    }

    /**
     * A null player is treated as allowed; a player without the permission gets the text back
     * unchanged.
     */
    fun parseEmojis(player: Player?, input: String?): String =
        if (player == null || player.hasPermission(USE_PERMISSION)) parseEmojis(input) else input.orEmpty()

    fun parseEmojis(input: String?): String {
        if (input.isNullOrEmpty() || !isEnabled()) return input.orEmpty()
        // Input with no colon is returned as is, without touching the cache.
        if (!input.contains(":")) return input // Early exit: no emoji-like tokens

        // Read before the lookup and parse so that a reload during the parse is detected when
        // storing.
        val generation = cacheGeneration
        val cached = parseCache[input]
        if (cached != null) return cached

        // Replace :emoji_name: codes
        var result = replaceNamedEmojis(input)
        // Replace text faces (:D, :), etc.)
        result = replaceFaceEmojis(result)

        // Checked under the same lock reload uses, so a result built from replaced maps is dropped
        // instead of cached.
        synchronized(parseCache) {
            if (generation == cacheGeneration) cacheParsed(input, result)
        }
        return result
    }

    fun findFirstMatch(input: String?): Optional<EmojiMatch> {
        if (input.isNullOrBlank() || !isEnabled()) return Optional.empty()

        var earliest: EmojiMatch? = null

        // Check named emojis :xxx:
        val namedMatcher = NAMED_EMOJI_PATTERN.matcher(input)
        // Stops at the first code that resolves; unknown codes such as ":nope:" are skipped and
        // the scan goes on.
        while (namedMatcher.find()) {
            val trigger = namedMatcher.group()
            val key = normalizeKey(namedMatcher.group(1))
            val emoji = namedEmojis[key]
            if (emoji != null) {
                earliest = EmojiMatch(trigger, emoji, namedMatcher.start())
                break
            }
        }

        // Check face emojis
        for (token in faceTokens) {
            val index = input.indexOf(token)
            if (index >= 0) {
                val candidate = EmojiMatch(token, faceEmojis[token] ?: continue, index)
                // Strict comparison: on a tie the named match stays, and among faces at the same
                // index the longer one, seen first, stays.
                if (earliest == null || candidate.position < earliest.position) {
                    earliest = candidate
                }
            }
        }

        return Optional.ofNullable(earliest)
    }

    fun translate(input: String?): String = parseEmojis(input)

    fun resolveReactionToken(token: String?): String? {
        if (token.isNullOrBlank()) return null

        // Lookup order is exact face, colon-wrapped name, bare name normalized, then any table
        // value equal to the token, so passing an emoji itself returns it.
        faceEmojis[token]?.let { return it }

        // A wrapped token that names nothing returns null here and never reaches the value search.
        if (token.startsWith(":") && token.endsWith(":") && token.length > 2) {
            val key = normalizeKey(token.substring(1, token.length - 1))
            return namedEmojis[key]
        }

        val normalized = normalizeKey(token)
        namedEmojis[normalized]?.let { return it }

        return namedEmojis.values.firstOrNull { it == token } ?: faceEmojis.values.firstOrNull { it == token }
    }

    fun getReactionTokens(): List<String> {
        // Keeps insertion order and drops duplicates: named codes in load order, then faces
        // longest first.
        val tokens = LinkedHashSet<String>()
        namedEmojis.keys.forEach { tokens.add(":$it:") }
        tokens.addAll(faceTokens)
        return Collections.unmodifiableList(ArrayList(tokens))
    }

    fun getNamedEmojiEntries(): List<EmojiEntry> =
        Collections.unmodifiableList(namedEmojis.entries.map { EmojiEntry(it.key, it.value) })

    fun getNamedEmojiCount(): Int = namedEmojis.size

    fun getFaceEmojiCount(): Int = faceEmojis.size

    /**
     * False when the module manager is null.
     */
    fun isEnabled(): Boolean = plugin.moduleManager?.isModuleEnabled("chat-emojis") == true

    private fun replaceNamedEmojis(input: String): String {
        val matcher = NAMED_EMOJI_PATTERN.matcher(input)
        val sb = StringBuffer()
        while (matcher.find()) {
            val key = normalizeKey(matcher.group(1))
            val emoji = namedEmojis[key]
            // quoteReplacement keeps '$' and '\' in emoji text literal; an unresolved code is
            // written back exactly as matched.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(emoji ?: matcher.group()))
        }
        matcher.appendTail(sb)
        return sb.toString()
    }

    private fun replaceFaceEmojis(input: String): String {
        var result = input
        // Each face is replaced at every occurrence, in longest-first order.
        for (token in faceTokens) {
            val emoji = faceEmojis[token] ?: continue
            if (result.contains(token)) {
                result = result.replace(token, emoji)
            }
        }
        return result
    }

    private fun loadConfiguredSection(
        section: ConfigurationSection?,
        target: MutableMap<String, String>,
        normalizeKeys: Boolean
    ) {
        if (section == null) return
        // Top-level keys only; blank values and keys that normalize to blank are skipped, and a
        // key seen again overwrites the earlier value.
        for (key in section.getKeys(false)) {
            val value = section.getString(key)
            if (!value.isNullOrBlank()) {
                // Named keys normalize, so ":Heart:" becomes "heart"; face keys stay exact because
                // case and colons are part of the face.
                val targetKey = if (normalizeKeys) normalizeKey(key) else key
                if (targetKey.isNotBlank()) {
                    target[targetKey] = value
                }
            }
        }
    }

    /**
     * The feature path is tried first, then a root-level resource; if neither exists nothing is
     * loaded and nothing is logged.
     */
    private fun loadBundledDefaults(loadedNamed: MutableMap<String, String>, loadedFaces: MutableMap<String, String>) {
        val bundledResource = plugin.getResource("defaults/features/chat/emojis.yml")
            ?: plugin.getResource("emojis.yml")
        try {
            bundledResource?.use { stream ->
                val bundledConfig = YamlConfiguration.loadConfiguration(InputStreamReader(stream, StandardCharsets.UTF_8))
                loadConfiguredSection(bundledConfig.getConfigurationSection("emojis"), loadedNamed, normalizeKeys = true)
                loadConfiguredSection(bundledConfig.getConfigurationSection("faces"), loadedFaces, normalizeKeys = false)
            }
        } catch (exception: IOException) {
            plugin.logger.warning("No se pudo cargar la lista interna de emojis: " + exception.message)
        }
    }

    private fun loadLegacyFallbacks(loadedNamed: MutableMap<String, String>, loadedFaces: MutableMap<String, String>) {
        val config = plugin.configManager.getConfig()
        loadConfiguredSection(config.getConfigurationSection("chat-emojis.custom"), loadedNamed, normalizeKeys = true)
        loadConfiguredSection(config.getConfigurationSection("chat-emojis.faces"), loadedFaces, normalizeKeys = false)
    }

    /**
     * Runs first on empty maps, so every entry here is inserted and can be overridden by any later
     * source.
     */
    private fun loadMinimalFallbacks(namedTarget: MutableMap<String, String>, facesTarget: MutableMap<String, String>) {
        namedTarget.putIfAbsent("music", "\uD83C\uDFB5")
        namedTarget.putIfAbsent("heart", "\u2764\uFE0F")
        namedTarget.putIfAbsent("smile", "\uD83D\uDE04")
        namedTarget.putIfAbsent("wave", "\uD83D\uDC4B")
        namedTarget.putIfAbsent("fire", "\uD83D\uDD25")
        facesTarget.putIfAbsent(":D", "\uD83D\uDE04")
        facesTarget.putIfAbsent(":)", "\uD83D\uDE42")
        facesTarget.putIfAbsent(":(", "\uD83D\uDE41")
        facesTarget.putIfAbsent(":P", "\uD83D\uDE1B")
    }

    /**
     * Trims, lowercases and strips one pair of wrapping colons: " :Fire: " becomes "fire", while
     * "::" has length 2 and is kept.
     */
    private fun normalizeKey(key: String?): String {
        val normalized = key?.trim()?.lowercase() ?: ""
        if (normalized.startsWith(":") && normalized.endsWith(":") && normalized.length > 2) {
            return normalized.substring(1, normalized.length - 1)
        }
        return normalized
    }

    /**
     * Called only while holding the parseCache lock; at 4096 entries the whole cache is emptied
     * before the new entry is added.
     */
    private fun cacheParsed(input: String, translated: String) {
        // Crude bound on memory: drop everything once the cache is full
        if (parseCache.size >= MAX_PARSE_CACHE_SIZE) {
            parseCache.clear()
        }
        parseCache[input] = translated
    }

    companion object {
        const val USE_PERMISSION: String = "axochat.emojis.use"
        /**
         * Group 1 is the name: letters, digits, underscore, plus and hyphen; case is folded later
         * by normalizeKey, so ":FIRE:" resolves like ":fire:".
         */
        private val NAMED_EMOJI_PATTERN = Pattern.compile(":([a-zA-Z0-9_+\\-]+):")
        private const val MAX_PARSE_CACHE_SIZE = 4096
    }
}
