/*
 * Renders a PluginDiagnosticsReport in three forms: a full colored report sent to the server
 * console, a shorter snapshot for any CommandSender, and an uncolored string built with the
 * platform line separator. Every form lists module rows first, with names padded to a shared
 * width. The full report and the plain text then list the three verification sections, and every
 * form ends with a summary whose counts come from the report's own count methods. The load-time
 * column is switched by the "debug.diagnostics" config flag, which is read again on each call.
 * Every form needs report.generatedAt to be non-null, because the summary dereferences it with !!.
 */
package org.bralevan.axochat.diagnostic

import java.time.format.DateTimeFormatter
import java.util.Locale
import org.bralevan.axochat.AxoChat
import org.bukkit.ChatColor
import org.bukkit.command.CommandSender

/**
 * Status glyphs placed before colored rows; ERROR_SYMBOL is shared by the DISABLED and ERROR
 * module states.
 */
private const val SUCCESS_SYMBOL = "\u2714"
private const val ERROR_SYMBOL = "\u2716"
private const val WARNING_SYMBOL = "\u26A0"
private const val INFO_SYMBOL = "\u2022"
private const val RULE = "\u2500\u2500\u2500\u2500\u2500"
/**
 * 24-hour, zero-padded pattern with no zone, so the formatted value must supply both date and
 * time-of-day fields or format throws.
 */
private val TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

class DiagnosticsConsolePrinter(
    private val plugin: AxoChat,
) {
    fun printFullReport(report: PluginDiagnosticsReport) {
        // The full report always goes to the console sender, whoever triggered it.
        val console = plugin.server.consoleSender

        // The trigger label is concatenated into parentheses, so a null label prints as "null".
        sendHeader(console, "Estado de Modulos", report.triggerLabel)
        sendModuleRows(console, report.modules, showLoadTime = shouldShowLoadTime())
        sendSection(console, "Verificacion Inicial", report.initialVerification)
        sendSection(console, "Optimizacion", report.optimizations)
        sendSection(console, "Verificacion Final", report.finalVerification)
        sendSummary(console, report)
    }

    fun sendModuleSnapshot(
        sender: CommandSender,
        report: PluginDiagnosticsReport,
    ) {
        // The snapshot skips the three verification sections and uses a fixed trigger text in
        // place of report.triggerLabel.
        sendHeader(sender, "Estado de Modulos", "reporte guardado")
        sendModuleRows(sender, report.modules, showLoadTime = shouldShowLoadTime())
        sendSummary(sender, report)
    }

    fun buildPlainTextReport(report: PluginDiagnosticsReport): String {
        val builder = StringBuilder()
        builder.append("[AxoChat] ===== Estado de Modulos =====")
            .append(System.lineSeparator())
        appendPlainModules(builder, report.modules, shouldShowLoadTime())
        appendPlainSection(builder, "Verificacion Inicial", report.initialVerification)
        appendPlainSection(builder, "Optimizacion", report.optimizations)
        appendPlainSection(builder, "Verificacion Final", report.finalVerification)
        // The plain summary mirrors sendSummary's order; a null generatedAt throws before any
        // string is returned.
        builder.append("Resumen final").append(System.lineSeparator())
            .append("Activos: ").append(report.countModules(ModuleHealthState.ACTIVE)).append(System.lineSeparator())
            .append("Desactivados: ").append(report.countModules(ModuleHealthState.DISABLED)).append(System.lineSeparator())
            .append("Advertencias: ").append(report.countWarnings()).append(System.lineSeparator())
            .append("Errores: ").append(report.countErrors()).append(System.lineSeparator())
            .append("Generado: ").append(TIMESTAMP_FORMAT.format(report.generatedAt!!)).append(System.lineSeparator())
        return builder.toString()
    }

    private fun sendHeader(
        sender: CommandSender,
        title: String,
        trigger: String?,
    ) {
        sender.sendMessage(
            ChatColor.AQUA.toString() + "[AxoChat] " + ChatColor.WHITE.toString() + RULE + " " + title + " " + RULE +
                ChatColor.DARK_GRAY + " (" + trigger + ")",
        )
    }

    private fun sendModuleRows(
        sender: CommandSender,
        modules: List<ModuleStatus>,
        showLoadTime: Boolean,
    ) {
        // The width is the longest display name, so every name column lines up, e.g. "Chat" and
        // "Broadcast" give width 9 and "Chat" becomes "Chat" plus five spaces.
        val width = modules.maxOfOrNull { it.displayName.length } ?: 12
        modules.forEach { module ->
            sender.sendMessage(formatModuleRow(module, width, showLoadTime))
        }
    }

    private fun sendSection(
        sender: CommandSender,
        title: String,
        entries: List<DiagnosticEntry>,
    ) {
        sender.sendMessage(
            ChatColor.AQUA.toString() + "[AxoChat] " + ChatColor.WHITE.toString() + RULE + " " + title + " " + RULE,
        )
        // An empty section still prints its header and a single "Sin novedades" line, so all three
        // sections always appear.
        if (entries.isEmpty()) {
            sender.sendMessage(ChatColor.DARK_GRAY.toString() + " | " + ChatColor.GREEN + SUCCESS_SYMBOL + " Sin novedades")
            return
        }
        entries.forEach { entry -> sender.sendMessage(formatDiagnosticEntry(entry)) }
    }

    private fun sendSummary(
        sender: CommandSender,
        report: PluginDiagnosticsReport,
    ) {
        sender.sendMessage(
            ChatColor.AQUA.toString() + "[AxoChat] " + ChatColor.WHITE.toString() + RULE + " Resumen Final " + RULE,
        )
        sender.sendMessage(
            ChatColor.DARK_GRAY.toString() + " | " + ChatColor.GREEN + "Activos: " + ChatColor.WHITE + report.countModules(ModuleHealthState.ACTIVE),
        )
        sender.sendMessage(
            ChatColor.DARK_GRAY.toString() + " | " + ChatColor.RED + "Desactivados: " + ChatColor.WHITE + report.countModules(ModuleHealthState.DISABLED),
        )
        sender.sendMessage(
            ChatColor.DARK_GRAY.toString() + " | " + ChatColor.YELLOW + "Advertencias: " + ChatColor.WHITE + report.countWarnings(),
        )
        sender.sendMessage(
            ChatColor.DARK_GRAY.toString() + " | " + ChatColor.DARK_RED + "Errores: " + ChatColor.WHITE + report.countErrors(),
        )
        sender.sendMessage(
            ChatColor.DARK_GRAY.toString() + " | " + ChatColor.GRAY + "Generado: " + TIMESTAMP_FORMAT.format(report.generatedAt!!),
        )
    }

    private fun formatModuleRow(
        module: ModuleStatus,
        width: Int,
        showLoadTime: Boolean,
    ): String {
        // This when is an expression, so it must cover every ModuleHealthState; a new state fails
        // to compile here and in appendPlainModules until it is mapped.
        val (statusColor, symbol, label) =
            when (module.state) {
                ModuleHealthState.ACTIVE -> Triple(ChatColor.GREEN, SUCCESS_SYMBOL, "ACTIVO")
                ModuleHealthState.WARNING -> Triple(ChatColor.YELLOW, WARNING_SYMBOL, "ADVERTENCIA")
                ModuleHealthState.DISABLED -> Triple(ChatColor.RED, ERROR_SYMBOL, "DESACTIVADO")
                ModuleHealthState.ERROR -> Triple(ChatColor.DARK_RED, ERROR_SYMBOL, "ERROR")
            }

        var detail = module.primaryReason
        // Load time is shown only when the debug flag is on, the time is positive and the state is
        // ACTIVE or WARNING; a blank reason with 42 gives "42 ms", and the reason "hooked" gives
        // "hooked | 42 ms".
        if (showLoadTime && module.loadTimeMillis > 0 && module.state.isOperational()) {
            detail = if (detail.isBlank()) module.loadTimeMillis.toString() + " ms" else detail + " | " + module.loadTimeMillis + " ms"
        }

        return ChatColor.DARK_GRAY.toString() + " | " +
            ChatColor.YELLOW + padRight(module.displayName, width) +
            ChatColor.DARK_GRAY + " | " +
            statusColor + padRight("$symbol $label", 13) +
            ChatColor.DARK_GRAY + " | " +
            ChatColor.GRAY + detail
    }

    private fun formatDiagnosticEntry(entry: DiagnosticEntry): String {
        val (color, symbol) =
            when (entry.severity()) {
                DiagnosticSeverity.SUCCESS -> Pair(ChatColor.GREEN, SUCCESS_SYMBOL)
                DiagnosticSeverity.WARNING -> Pair(ChatColor.YELLOW, WARNING_SYMBOL)
                DiagnosticSeverity.ERROR -> Pair(ChatColor.DARK_RED, ERROR_SYMBOL)
                DiagnosticSeverity.INFO -> Pair(ChatColor.AQUA, INFO_SYMBOL)
            }

        // A blank detail drops the " - " separator too, leaving only the label.
        val detail = if (entry.detail().isBlank()) "" else ChatColor.GRAY.toString() + " - " + entry.detail()
        return ChatColor.DARK_GRAY.toString() + " | " +
            color + symbol + " " +
            ChatColor.WHITE + entry.label() + detail
    }

    private fun appendPlainModules(
        builder: StringBuilder,
        modules: List<ModuleStatus>,
        showLoadTime: Boolean,
    ) {
        val width = modules.maxOfOrNull { it.displayName.length } ?: 12
        modules.forEach { module ->
            val label =
                when (module.state) {
                    ModuleHealthState.ACTIVE -> "[OK]"
                    ModuleHealthState.WARNING -> "[WARN]"
                    ModuleHealthState.DISABLED -> "[OFF]"
                    ModuleHealthState.ERROR -> "[ERR]"
                }
            var detail = module.primaryReason
            // Same load-time rule as formatModuleRow, kept separate because the plain report has
            // no color codes.
            if (showLoadTime && module.loadTimeMillis > 0 && module.state.isOperational()) {
                detail = if (detail.isBlank()) module.loadTimeMillis.toString() + " ms" else detail + " | " + module.loadTimeMillis + " ms"
            }
            builder.append(label)
                .append(' ')
                .append(padRight(module.displayName, width))
                .append(" | ")
                .append(detail)
                .append(System.lineSeparator())
        }
    }

    // Section headers and severity tags match the console layout in bracketed ASCII form, so the
    // string can be written where color codes do not apply.
    private fun appendPlainSection(
        builder: StringBuilder,
        title: String,
        entries: List<DiagnosticEntry>,
    ) {
        builder.append("[AxoChat] ===== ").append(title).append(" =====").append(System.lineSeparator())
        if (entries.isEmpty()) {
            builder.append("[OK] Sin novedades").append(System.lineSeparator())
            return
        }

        entries.forEach { entry ->
            val prefix =
                when (entry.severity()) {
                    DiagnosticSeverity.SUCCESS -> "[OK]"
                    DiagnosticSeverity.WARNING -> "[WARN]"
                    DiagnosticSeverity.ERROR -> "[ERR]"
                    DiagnosticSeverity.INFO -> "[INFO]"
                }
            builder.append(prefix).append(' ').append(entry.label())
            if (entry.detail().isNotBlank()) {
                builder.append(" - ").append(entry.detail())
            }
            builder.append(System.lineSeparator())
        }
    }

    // Read from the live config on each call, defaulting to false when the key is missing.
    private fun shouldShowLoadTime(): Boolean = plugin.configManager.config.getBoolean("debug.diagnostics", false)

    private fun padRight(
        value: String,
        width: Int,
    ): String = String.format(Locale.ROOT, "%-" + width + "s", value)
}
