package org.bralevan.axochat.diagnostic;

/**
 * Estado operativo de un modulo dentro del plugin.
 */
public enum ModuleHealthState {
    ACTIVE,
    WARNING,
    DISABLED,
    ERROR;

    /**
     * Only operational modules get their load time shown in diagnostics.
     */
    public boolean isOperational() {
        return this == ACTIVE || this == WARNING;
    }
}
