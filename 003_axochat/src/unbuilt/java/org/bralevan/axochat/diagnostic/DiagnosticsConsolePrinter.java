/*
 * Renders a PluginDiagnosticsReport in two forms: colored chat lines sent one by one to a
 * CommandSender, and a plain multi-line string. The full console report goes header, module table,
 * the three entry sections (initial verification, optimization, final verification), then the
 * summary. The snapshot form keeps only the header, module table and summary. Whether module rows
 * show load times is read from the plugin configuration each time a report is rendered.
 */
package org.bralevan.axochat.diagnostic;

import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;

import org.bralevan.axochat.AxoChat;
import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Imprime el diagnostico en consola con el estilo operativo de AxoChat.
 */
public final class DiagnosticsConsolePrinter {

    /**
     * Status symbols shared by module rows and section entries; the padded status column in
     * formatModuleRow is sized as if each symbol takes one char.
     */
    private static final String SUCCESS_SYMBOL = "\u2714";
    private static final String ERROR_SYMBOL = "\u2716";
    private static final String WARNING_SYMBOL = "\u26A0";
    private static final String INFO_SYMBOL = "\u2022";
    /**
     * Five repeated characters placed on both sides of every colored heading title.
     */
    private static final String RULE = "\u2500\u2500\u2500\u2500\u2500";
    private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final AxoChat plugin;

    public DiagnosticsConsolePrinter(AxoChat plugin) {
        this.plugin = plugin;
    }

    /**
     * Always writes to the server console sender, whatever triggered the report; the trigger label
     * appears in parentheses after the first heading.
     */
    public void printFullReport(PluginDiagnosticsReport report) {
        CommandSender console = plugin.getServer().getConsoleSender();

        sendHeader(console, "Estado de Modulos", report.getTriggerLabel());
        sendModuleRows(console, report.getModules(), shouldShowLoadTime());

        sendSection(console, "Verificacion Inicial", report.getInitialVerification());
        sendSection(console, "Optimizacion", report.getOptimizations());
        sendSection(console, "Verificacion Final", report.getFinalVerification());
        sendSummary(console, report);
    }

    /**
     * Sends only the module table and the summary to the given sender, such as a command issuer;
     * the three entry sections are skipped and the fixed text "reporte guardado" replaces the
     * trigger label.
     */
    public void sendModuleSnapshot(CommandSender sender, PluginDiagnosticsReport report) {
        sendHeader(sender, "Estado de Modulos", "reporte guardado");
        sendModuleRows(sender, report.getModules(), shouldShowLoadTime());
        sendSummary(sender, report);
    }

    /**
     * Plain variant without color codes or symbols, using bracket tags such as [OK] or [WARN]
     * instead. Every line ends with System.lineSeparator(), so the output differs between
     * platforms, and unlike the colored header it omits the trigger label.
     */
    public String buildPlainTextReport(PluginDiagnosticsReport report) {
        StringBuilder builder = new StringBuilder();

        builder.append("[AxoChat] ===== Estado de Modulos =====").append(System.lineSeparator());
        appendPlainModules(builder, report.getModules(), shouldShowLoadTime());

        appendPlainSection(builder, "Verificacion Inicial", report.getInitialVerification());
        appendPlainSection(builder, "Optimizacion", report.getOptimizations());
        appendPlainSection(builder, "Verificacion Final", report.getFinalVerification());

        builder.append("Resumen final").append(System.lineSeparator());
        // Activos counts only ACTIVE modules; WARNING modules are counted under Advertencias
        // instead, so no module is counted in both lines.
        builder.append("Activos: ").append(report.countModules(ModuleHealthState.ACTIVE)).append(System.lineSeparator());
        builder.append("Desactivados: ").append(report.countModules(ModuleHealthState.DISABLED)).append(System.lineSeparator());
        builder.append("Advertencias: ").append(report.countWarnings()).append(System.lineSeparator());
        builder.append("Errores: ").append(report.countErrors()).append(System.lineSeparator());
        builder.append("Generado: ").append(TIMESTAMP_FORMAT.format(report.getGeneratedAt())).append(System.lineSeparator());
        return builder.toString();
    }

    private void sendHeader(CommandSender sender, String title, String trigger) {
        sender.sendMessage(ChatColor.AQUA + "[AxoChat] " + ChatColor.WHITE + RULE + " " + title + " " + RULE
                + ChatColor.DARK_GRAY + " (" + trigger + ")");
    }

    private void sendModuleRows(CommandSender sender, List<ModuleStatus> modules, boolean showLoadTime) {
        // The width is the longest display name, so names line up: with "Chat" and "Mentions" the
        // width is 8 and "Chat" is padded to 8 chars. An empty module list falls back to 12,
        // though no row is printed then.
        int width = modules.stream()
                .map(ModuleStatus::getDisplayName)
                .mapToInt(String::length)
                .max()
                .orElse(12);

        for (ModuleStatus module : modules) {
            sender.sendMessage(formatModuleRow(module, width, showLoadTime));
        }
    }

    private void sendSection(CommandSender sender, String title, List<DiagnosticEntry> entries) {
        sender.sendMessage(ChatColor.AQUA + "[AxoChat] " + ChatColor.WHITE + RULE + " " + title + " " + RULE);
        // An empty section still prints its heading plus a single success line, so all three
        // sections appear in every full report.
        if (entries.isEmpty()) {
            sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.GREEN + SUCCESS_SYMBOL + " Sin novedades");
            return;
        }

        for (DiagnosticEntry entry : entries) {
            sender.sendMessage(formatDiagnosticEntry(entry));
        }
    }

    private void sendSummary(CommandSender sender, PluginDiagnosticsReport report) {
        sender.sendMessage(ChatColor.AQUA + "[AxoChat] " + ChatColor.WHITE + RULE + " Resumen Final " + RULE);
        sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.GREEN + "Activos: "
                + ChatColor.WHITE + report.countModules(ModuleHealthState.ACTIVE));
        sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.RED + "Desactivados: "
                + ChatColor.WHITE + report.countModules(ModuleHealthState.DISABLED));
        sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.YELLOW + "Advertencias: "
                + ChatColor.WHITE + report.countWarnings());
        sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.DARK_RED + "Errores: "
                + ChatColor.WHITE + report.countErrors());
        sender.sendMessage(ChatColor.DARK_GRAY + " | " + ChatColor.GRAY + "Generado: "
                + TIMESTAMP_FORMAT.format(report.getGeneratedAt()));
    }

    private String formatModuleRow(ModuleStatus module, int width, boolean showLoadTime) {
        // These switch expressions have no default branch, so adding a ModuleHealthState constant
        // stops compilation until each switch maps it; the severity switches below behave the same
        // way.
        ChatColor statusColor = switch (module.getState()) {
            case ACTIVE -> ChatColor.GREEN;
            case WARNING -> ChatColor.YELLOW;
            case DISABLED -> ChatColor.RED;
            case ERROR -> ChatColor.DARK_RED;
        };

        String symbol = switch (module.getState()) {
            case ACTIVE -> SUCCESS_SYMBOL;
            case WARNING -> WARNING_SYMBOL;
            case DISABLED, ERROR -> ERROR_SYMBOL;
        };

        String label = switch (module.getState()) {
            case ACTIVE -> "ACTIVO";
            case WARNING -> "ADVERTENCIA";
            case DISABLED -> "DESACTIVADO";
            case ERROR -> "ERROR";
        };

        // The load time is added only when diagnostics debugging is on, the time is above zero and
        // the module is ACTIVE or WARNING. For example, "Cargado correctamente" with 42 ms becomes
        // "Cargado correctamente | 42 ms", and a blank detail becomes just "42 ms".
        String detail = module.getPrimaryReason();
        if (showLoadTime && module.getLoadTimeMillis() > 0 && module.getState().isOperational()) {
            detail = detail.isBlank()
                    ? module.getLoadTimeMillis() + " ms"
                    : detail + " | " + module.getLoadTimeMillis() + " ms";
        }

        // The status column is padded to 13 chars: a symbol, a space and the longest labels,
        // ADVERTENCIA or DESACTIVADO at 11 chars, fill it exactly, so all rows align.
        return ChatColor.DARK_GRAY + " | "
                + ChatColor.YELLOW + padRight(module.getDisplayName(), width)
                + ChatColor.DARK_GRAY + " | "
                + statusColor + padRight(symbol + " " + label, 13)
                + ChatColor.DARK_GRAY + " | "
                + ChatColor.GRAY + detail;
    }

    private String formatDiagnosticEntry(DiagnosticEntry entry) {
        ChatColor textColor = switch (entry.severity()) {
            case SUCCESS -> ChatColor.GREEN;
            case WARNING -> ChatColor.YELLOW;
            case ERROR -> ChatColor.DARK_RED;
            case INFO -> ChatColor.AQUA;
        };

        String symbol = switch (entry.severity()) {
            case SUCCESS -> SUCCESS_SYMBOL;
            case WARNING -> WARNING_SYMBOL;
            case ERROR -> ERROR_SYMBOL;
            case INFO -> INFO_SYMBOL;
        };

        // When the detail is blank, the gray dash separator is dropped too, leaving only the
        // symbol and label.
        String detail = entry.detail().isBlank() ? "" : ChatColor.GRAY + " - " + entry.detail();
        return ChatColor.DARK_GRAY + " | "
                + textColor + symbol + " " + ChatColor.WHITE + entry.label()
                + detail;
    }

    /**
     * Repeats the width and load-time logic of sendModuleRows and formatModuleRow without sharing
     * a helper, so the two outputs agree only while both are edited together.
     */
    private void appendPlainModules(StringBuilder builder, List<ModuleStatus> modules, boolean showLoadTime) {
        int width = modules.stream()
                .map(ModuleStatus::getDisplayName)
                .mapToInt(String::length)
                .max()
                .orElse(12);

        for (ModuleStatus module : modules) {
            String label = switch (module.getState()) {
                case ACTIVE -> "[OK]";
                case WARNING -> "[WARN]";
                case DISABLED -> "[OFF]";
                case ERROR -> "[ERR]";
            };

            String detail = module.getPrimaryReason();
            if (showLoadTime && module.getLoadTimeMillis() > 0 && module.getState().isOperational()) {
                detail = detail.isBlank()
                        ? module.getLoadTimeMillis() + " ms"
                        : detail + " | " + module.getLoadTimeMillis() + " ms";
            }

            // With width 8, an active module gives "[OK] Chat     | Cargado correctamente".
            builder.append(label)
                    .append(' ')
                    .append(padRight(module.getDisplayName(), width))
                    .append(" | ")
                    .append(detail)
                    .append(System.lineSeparator());
        }
    }

    /**
     * Follows the same empty-section rule as sendSection: the heading is always written, and an
     * empty list yields one "[OK] Sin novedades" line.
     */
    private void appendPlainSection(StringBuilder builder, String title, List<DiagnosticEntry> entries) {
        builder.append("[AxoChat] ===== ").append(title).append(" =====").append(System.lineSeparator());
        if (entries.isEmpty()) {
            builder.append("[OK] Sin novedades").append(System.lineSeparator());
            return;
        }

        for (DiagnosticEntry entry : entries) {
            String prefix = switch (entry.severity()) {
                case SUCCESS -> "[OK]";
                case WARNING -> "[WARN]";
                case ERROR -> "[ERR]";
                case INFO -> "[INFO]";
            };

            builder.append(prefix).append(' ').append(entry.label());
            if (!entry.detail().isBlank()) {
                builder.append(" - ").append(entry.detail());
            }
            builder.append(System.lineSeparator());
        }
    }

    /**
     * A missing debug.diagnostics key counts as false, which hides load times.
     */
    private boolean shouldShowLoadTime() {
        return plugin.getConfigManager().getConfig().getBoolean("debug.diagnostics", false);
    }

    /**
     * Pads with trailing spaces up to width but never cuts a longer value, so an overlong name
     * pushes later columns right; Locale.ROOT keeps the result the same on every server locale.
     */
    private String padRight(String value, int width) {
        return String.format(Locale.ROOT, "%-" + width + "s", value);
    }
}
