/*
 * One line of a diagnostic section: a severity, a short label and an optional detail, built
 * directly or through the factory for each severity.
 */
package org.bralevan.axochat.diagnostic;

/**
 * Linea generica del diagnostico para verificaciones y optimizaciones.
 */
public record DiagnosticEntry(
        DiagnosticSeverity severity,
        String label,
        String detail
) {

    /**
     * A null label or detail becomes an empty string, so the printer can call isBlank without a
     * null check; severity is not normalized.
     */
    public DiagnosticEntry {
        label = label == null ? "" : label;
        detail = detail == null ? "" : detail;
    }

    public static DiagnosticEntry success(String label, String detail) {
        return new DiagnosticEntry(DiagnosticSeverity.SUCCESS, label, detail);
    }

    public static DiagnosticEntry warning(String label, String detail) {
        return new DiagnosticEntry(DiagnosticSeverity.WARNING, label, detail);
    }

    public static DiagnosticEntry error(String label, String detail) {
        return new DiagnosticEntry(DiagnosticSeverity.ERROR, label, detail);
    }

    public static DiagnosticEntry info(String label, String detail) {
        return new DiagnosticEntry(DiagnosticSeverity.INFO, label, detail);
    }
}
