/*
 * Tracks one plugin module's health while diagnostics run. A module starts DISABLED with a blank
 * detail, and the mark methods and addWarning move it between states while keeping one detail line
 * for display. Call order matters: only a warning added after markActive downgrades the module to
 * WARNING, and a later markActive sets it back to ACTIVE while keeping the recorded warnings.
 */
package org.bralevan.axochat.diagnostic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Snapshot mutable de un modulo del plugin durante la secuencia de diagnostico.
 */
public final class ModuleStatus {

    private final String key;
    private final String displayName;
    private final List<String> warnings = new ArrayList<>();

    private ModuleHealthState state = ModuleHealthState.DISABLED;
    private String detail = "";
    private boolean configuredEnabled;
    private boolean runtimeEnabled;
    private long loadTimeMillis;

    public ModuleStatus(String key) {
        this.key = key;
        this.displayName = prettifyKey(key);
    }

    public void setConfiguredEnabled(boolean configuredEnabled) {
        this.configuredEnabled = configuredEnabled;
    }

    public void markActive(long loadTimeMillis) {
        this.state = ModuleHealthState.ACTIVE;
        this.runtimeEnabled = true;
        // Negative times are clamped, so -5 stores 0, which the printer then hides. Any detail
        // already set, such as an earlier warning, is kept.
        this.loadTimeMillis = Math.max(0L, loadTimeMillis);
        if (detail.isBlank()) {
            detail = "Cargado correctamente";
        }
    }

    public void markDisabled(String detail) {
        this.state = ModuleHealthState.DISABLED;
        this.runtimeEnabled = false;
        // Replaces any earlier detail; null or blank input becomes the default text.
        this.detail = sanitize(detail, "Deshabilitado");
    }

    public void markError(String detail) {
        this.state = ModuleHealthState.ERROR;
        this.runtimeEnabled = false;
        this.detail = sanitize(detail, "Error desconocido");
    }

    public void addWarning(String warning) {
        String sanitized = sanitize(warning, "");
        if (sanitized.isBlank()) {
            return;
        }

        warnings.add(sanitized);
        // On an ACTIVE module the first warning replaces the default success detail, and later
        // warnings keep that first one as detail. An ERROR module keeps its error text, and a
        // DISABLED module takes the warning only if its detail is blank.
        boolean wasActive = state == ModuleHealthState.ACTIVE;
        if (state == ModuleHealthState.ACTIVE) {
            state = ModuleHealthState.WARNING;
        }
        if (state != ModuleHealthState.ERROR && (detail.isBlank() || wasActive)) {
            detail = sanitized;
        }
    }

    public String getKey() {
        return key;
    }

    public String getDisplayName() {
        return displayName;
    }

    public ModuleHealthState getState() {
        return state;
    }

    public String getDetail() {
        return detail;
    }

    public boolean isConfiguredEnabled() {
        return configuredEnabled;
    }

    public boolean isRuntimeEnabled() {
        return runtimeEnabled;
    }

    public long getLoadTimeMillis() {
        return loadTimeMillis;
    }

    public List<String> getWarnings() {
        return Collections.unmodifiableList(warnings);
    }

    /**
     * The detail comes first and the first warning is the fallback; an untouched module returns an
     * empty string.
     */
    public String getPrimaryReason() {
        if (!detail.isBlank()) {
            return detail;
        }
        return warnings.isEmpty() ? "" : warnings.get(0);
    }

    public boolean hasWarnings() {
        return !warnings.isEmpty();
    }

    private static String sanitize(String value, String fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        return value.trim();
    }

    private static String prettifyKey(String key) {
        if (key == null || key.isBlank()) {
            return "Modulo";
        }

        // Splits on hyphens and underscores and title-cases each piece, so "anti-spam_FILTER"
        // becomes "Anti Spam Filter". A key made only of separators, such as "--", yields no
        // pieces, and the raw key is returned.
        String[] parts = key.split("[-_]");
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            if (part.isBlank()) {
                continue;
            }
            if (!builder.isEmpty()) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(part.charAt(0)))
                    .append(part.substring(1).toLowerCase(Locale.ROOT));
        }
        return builder.isEmpty() ? key : builder.toString();
    }
}
