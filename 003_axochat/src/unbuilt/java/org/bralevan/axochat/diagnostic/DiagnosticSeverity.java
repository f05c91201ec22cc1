package org.bralevan.axochat.diagnostic;

/**
 * Nivel visual y operativo de una entrada de diagnostico.
 */
public enum DiagnosticSeverity {
    /**
     * The printer's switches list every constant with no default, so a new constant must be added
     * to each of them.
     */
    SUCCESS,
    WARNING,
    ERROR,
    INFO
}
