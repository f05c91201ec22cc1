/*
 * Decides whether a chat message looks like advertising, using settings from the plugin config.
 * reload runs once at construction and again whenever called. It caches the whitelist, a link
 * pattern built from the blocked domain extensions, and any custom patterns. isAdvertising uses
 * those cached fields but reads the block-ips and block-links flags fresh on every call. Checks
 * run in a fixed order: whitelist, custom patterns, IPv4, explicit URLs, then bare domains. Edits
 * to the list settings take effect only after reload runs again.
 */
package org.bralevan.axochat.feature.moderation.advertising

import java.util.Locale
import java.util.regex.Pattern
import org.bralevan.axochat.AxoChat

/**
 * Inspección de chat mediante expresiones regulares compiladas en memoria,
 * ignorando cualquier mensaje que contenga una entrada de la lista blanca.
 */
class AdvertisingDetectionService(private val plugin: AxoChat) {

    /**
     * Null when no usable extension remains after filtering; the bare-domain check is then
     * skipped.
     */
    private var linkPattern: Pattern? = null
    private var customPatterns: List<Pattern> = ArrayList()
    private var whitelist: List<String> = ArrayList()

    init {
        reload()
    }

    fun reload() {
        val config = plugin.configManager.getConfig()

        this.whitelist = config.getStringList("filters.advertising.whitelist")

        // Carga e indexación Regex de dominios bloqueados
        val extensions = config.getStringList("filters.advertising.blocked-extensions")
        // An empty configured list falls back to DEFAULT_EXTENSIONS, so the bare-domain check is
        // active by default.
        val activeExtensions = extensions.ifEmpty { DEFAULT_EXTENSIONS }

        // Leading dots are stripped and each entry quoted as a literal; for example ["com", ".gg"]
        // becomes \Qcom\E|\Qgg\E.
        val extRegex = activeExtensions
            .filter { it.isNotBlank() }
            .map { if (it.startsWith(".")) it.substring(1) else it }
            .map { Pattern.quote(it) }
            .joinToString("|")

        this.linkPattern = if (extRegex.isNotEmpty()) {
            // Host characters, a dot, one listed extension as a whole word, then an optional path;
            // "shop.xyz/a" matches through xyz.
            Pattern.compile("(?i)\\b[-a-zA-Z0-9@:%._+~#=]{1,256}\\.($extRegex)\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)")
        } else {
            null
        }

        // Carga de patrones a medida (Regex personalizadas)
        val customPatternsList = ArrayList<Pattern>()
        // Custom patterns compile exactly as written, so they are case-sensitive unless they carry
        // their own flags; an invalid one is logged and skipped so the rest still load.
        for (regex in config.getStringList("filters.advertising.custom-patterns")) {
            if (regex.isNotBlank()) {
                try {
                    customPatternsList.add(Pattern.compile(regex))
                } catch (ignored: Exception) {
                    plugin.logger.warning("[AntiAdvertising] Patrón regex personalizado inválido: $regex")
                }
            }
        }
        // The field is replaced rather than appended to, so patterns removed from config disappear
        // on reload.
        this.customPatterns = customPatternsList
    }

    /**
     * Devuelve true si el texto contiene enlaces publicitarios o IPs no permitidas.
     */
    fun isAdvertising(message: String?): Boolean {
        // Null, empty or whitespace-only text is never flagged.
        if (message.isNullOrBlank()) return false

        val config = plugin.configManager.getConfig()
        val blockIps = config.getBoolean("filters.advertising.block-ips", true)
        val blockLinks = config.getBoolean("filters.advertising.block-links", true)

        // 1. Verificar lista blanca (criterios de confianza)
        for (allowed in whitelist) {
            if (allowed.isNotEmpty()) {
                // A case-insensitive substring match anywhere in the message clears it, and this
                // takes priority over every rule below, including custom patterns.
                if (message.lowercase(Locale.getDefault()).contains(allowed.lowercase(Locale.getDefault()))) {
                    return false
                }
            }
        }

        // 2. Reglas Regex personalizadas
        for (cp in customPatterns) {
            if (cp.matcher(message).find()) {
                return true
            }
        }

        // 3. Análisis de IP (IPv4)
        if (blockIps) {
            if (DEFAULT_IP_PATTERN.matcher(message).find()) {
                return true
            }
        }

        // 4. Análisis de Enlaces / Dominios
        if (blockLinks) {
            if (EXPLICIT_URL_PATTERN.matcher(message).find()) {
                return true
            }
            return linkPattern?.matcher(message)?.find() == true
        }

        return false
    }

    companion object {
        private val DEFAULT_IP_PATTERN = Pattern.compile(
            "(?i)\\b(?:[0-9]{1,3}\\.){3}[0-9]{1,3}\\b"
        )

        private val EXPLICIT_URL_PATTERN = Pattern.compile(
            "(?i)\\b(https?://|www\\.)[-a-zA-Z0-9@:%._+~#=]{1,256}\\.[a-zA-Z0-9()]{1,6}\\b([-a-zA-Z0-9()@:%_+.~#?&/=]*)"
        )

        private val DEFAULT_EXTENSIONS: List<String> = listOf(
            "com", "net", "org", "es", "gg", "co", "io", "dev", "xyz", "app",
            "store", "online", "me", "live", "info", "pe", "cl", "mx", "ar", "tv",
            "us", "uk", "de", "eu", "biz", "top", "vip", "space", "club"
        )
    }
}
