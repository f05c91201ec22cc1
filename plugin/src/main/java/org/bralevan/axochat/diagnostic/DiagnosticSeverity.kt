/*
 * Lists the four outcome levels a diagnostic can report.
 */
package org.bralevan.axochat.diagnostic

enum class DiagnosticSeverity {
    SUCCESS,
    WARNING,
    ERROR,
    INFO
}
