/*
 * Holds a fixed snapshot of one diagnostic run: the module statuses and three lists of check
 * entries, copied at construction so later changes to the caller's lists do not reach the report.
 * The count methods tally problems across the modules and both verification lists, and never count
 * entries in optimizations.
 */
package org.bralevan.axochat.diagnostic

import java.time.LocalDateTime

class PluginDiagnosticsReport(
    val triggerLabel: String?,
    val generatedAt: LocalDateTime?,
    modules: List<ModuleStatus>,
    initialVerification: List<DiagnosticEntry>,
    optimizations: List<DiagnosticEntry>,
    finalVerification: List<DiagnosticEntry>
) {
    val modules: List<ModuleStatus>
    val initialVerification: List<DiagnosticEntry>
    val optimizations: List<DiagnosticEntry>
    val finalVerification: List<DiagnosticEntry>

    init {
        // List.copyOf throws on a null element, so every list passed in must be free of nulls.
        this.modules = java.util.List.copyOf(modules)
        this.initialVerification = java.util.List.copyOf(initialVerification)
        this.optimizations = java.util.List.copyOf(optimizations)
        this.finalVerification = java.util.List.copyOf(finalVerification)
    }

    fun countModules(state: ModuleHealthState?): Long {
        return modules.count { module: ModuleStatus -> module.state === state }.toLong()
    }

    fun countWarnings(): Long {
        // Example: two modules in WARNING, one warning entry in initialVerification and none in
        // finalVerification give 3.
        return countModules(ModuleHealthState.WARNING) + countSeverity(
            initialVerification,
            DiagnosticSeverity.WARNING
        ) + countSeverity(finalVerification, DiagnosticSeverity.WARNING)
    }

    fun countErrors(): Long {
        return countModules(ModuleHealthState.ERROR) + countSeverity(
            initialVerification,
            DiagnosticSeverity.ERROR
        ) + countSeverity(finalVerification, DiagnosticSeverity.ERROR)
    }

    private fun countSeverity(entries: List<DiagnosticEntry>, severity: DiagnosticSeverity): Long {
        return entries.count { entry: DiagnosticEntry -> entry.severity() === severity }.toLong()
    }
}
