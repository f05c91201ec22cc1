/*
 * Holds one diagnostics run: trigger label, timestamp, module statuses and three entry lists, plus
 * the counters the printer uses for its summary. The lists are copied on construction, so later
 * changes to the caller's lists do not show here. The ModuleStatus objects themselves are shared
 * and still mutable, so their counts can change after construction.
 */
package org.bralevan.axochat.diagnostic;

import java.time.LocalDateTime;
import java.util.List;

/**
 * Resultado completo de una secuencia de diagnostico del plugin.
 */
public final class PluginDiagnosticsReport {

    private final String triggerLabel;
    private final LocalDateTime generatedAt;
    private final List<ModuleStatus> modules;
    private final List<DiagnosticEntry> initialVerification;
    private final List<DiagnosticEntry> optimizations;
    private final List<DiagnosticEntry> finalVerification;

    public PluginDiagnosticsReport(
            String triggerLabel,
            LocalDateTime generatedAt,
            List<ModuleStatus> modules,
            List<DiagnosticEntry> initialVerification,
            List<DiagnosticEntry> optimizations,
            List<DiagnosticEntry> finalVerification
    ) {
        this.triggerLabel = triggerLabel;
        this.generatedAt = generatedAt;
        // List.copyOf throws NullPointerException for a null list or a null element.
        this.modules = List.copyOf(modules);
        this.initialVerification = List.copyOf(initialVerification);
        this.optimizations = List.copyOf(optimizations);
        this.finalVerification = List.copyOf(finalVerification);
    }

    public String getTriggerLabel() {
        return triggerLabel;
    }

    public LocalDateTime getGeneratedAt() {
        return generatedAt;
    }

    public List<ModuleStatus> getModules() {
        return modules;
    }

    public List<DiagnosticEntry> getInitialVerification() {
        return initialVerification;
    }

    public List<DiagnosticEntry> getOptimizations() {
        return optimizations;
    }

    public List<DiagnosticEntry> getFinalVerification() {
        return finalVerification;
    }

    public long countModules(ModuleHealthState state) {
        return modules.stream().filter(module -> module.getState() == state).count();
    }

    /**
     * Adds WARNING modules to WARNING entries from the initial and final verification only;
     * optimization entries are never counted. For example, one warned module plus two initial
     * warnings gives 3.
     */
    public long countWarnings() {
        return countModules(ModuleHealthState.WARNING)
                + countSeverity(initialVerification, DiagnosticSeverity.WARNING)
                + countSeverity(finalVerification, DiagnosticSeverity.WARNING);
    }

    public long countErrors() {
        return countModules(ModuleHealthState.ERROR)
                + countSeverity(initialVerification, DiagnosticSeverity.ERROR)
                + countSeverity(finalVerification, DiagnosticSeverity.ERROR);
    }

    private long countSeverity(List<DiagnosticEntry> entries, DiagnosticSeverity severity) {
        return entries.stream().filter(entry -> entry.severity() == severity).count();
    }
}
