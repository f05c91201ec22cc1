/*
 * Records the health of one module: a configured flag, a runtime state with its detail text, a
 * load time and a list of warnings. The mark methods move the module between ACTIVE, DISABLED and
 * ERROR and set the runtime flag to match. addWarning appends to the list and turns an ACTIVE
 * module into WARNING without touching the runtime flag. primaryReason then gives the detail, or
 * the first warning when the detail is blank, so callers get one summary line whichever path set
 * it.
 */
package org.bralevan.axochat.diagnostic

import java.util.Collections
import java.util.Locale
import java.util.regex.Pattern

class ModuleStatus(val key: String?) {
    var isConfiguredEnabled: Boolean = false
    /**
     * Computed once from the key at construction; a null or blank key gives "Modulo".
     */
    val displayName: String = prettifyKey(key)
    private val warnings = ArrayList<String>()
    var state: ModuleHealthState = ModuleHealthState.DISABLED
        private set
    var detail: String = ""
        private set
    var isRuntimeEnabled: Boolean = false
        private set
    var loadTimeMillis: Long = 0L
        private set

    fun markActive(loadTimeMillis: Long) {
        state = ModuleHealthState.ACTIVE
        isRuntimeEnabled = true
        // Negative times are clamped, so -5 is stored as 0; a detail that is already non-blank is
        // kept instead of being replaced.
        this.loadTimeMillis = maxOf(0L, loadTimeMillis)
        if (detail.isBlank()) {
            detail = "Cargado correctamente"
        }
    }

    fun markDisabled(detail: String?) {
        state = ModuleHealthState.DISABLED
        isRuntimeEnabled = false
        this.detail = sanitize(detail, "Deshabilitado")
    }

    fun markError(detail: String?) {
        state = ModuleHealthState.ERROR
        isRuntimeEnabled = false
        this.detail = sanitize(detail, "Error desconocido")
    }

    fun addWarning(warning: String?) {
        val sanitized = sanitize(warning, "")
        if (sanitized.isBlank()) {
            return
        }
        warnings.add(sanitized)
        // Once the module is in WARNING, later warnings are only appended; in ERROR the state and
        // detail stay as they are.
        val wasActive = state == ModuleHealthState.ACTIVE
        if (state == ModuleHealthState.ACTIVE) {
            state = ModuleHealthState.WARNING
        }
        // The first warning on an active module replaces its success detail
        if (state != ModuleHealthState.ERROR && (detail.isBlank() || wasActive)) {
            detail = sanitized
        }
    }

    fun getWarnings(): List<String> {
        // A read-only view over the live list, so warnings added later still show through it.
        return Collections.unmodifiableList(warnings)
    }

    val primaryReason: String
        get() = if (detail.isNotBlank()) detail else warnings.firstOrNull() ?: ""

    fun hasWarnings(): Boolean {
        return warnings.isNotEmpty()
    }

    private fun sanitize(value: String?, fallback: String): String {
        if (value == null || value.isBlank()) {
            return fallback
        }
        return value.trim()
    }

    // Turns "chat-radius" / "chat_radius" into "Chat Radius"
    private fun prettifyKey(value: String?): String {
        if (value == null || value.isBlank()) {
            return "Modulo"
        }
        val parts = Pattern.compile("[-_]").split(value)
        val builder = StringBuilder()
        for (part in parts) {
            if (!part.isBlank()) {
                if (builder.length > 0) {
                    builder.append(' ')
                }
                builder.append(Character.toUpperCase(part[0]))
                    .append(part.substring(1).lowercase(Locale.ROOT))
            }
        }
        // A key made only of separators, such as "--", splits into blank parts and is returned
        // unchanged.
        return if (builder.length == 0) value else builder.toString()
    }
}
