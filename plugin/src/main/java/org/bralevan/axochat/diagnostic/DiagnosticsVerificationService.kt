/*
 * Runs three diagnostic passes over the plugin's detected dependencies and loaded configuration.
 * Each pass appends severity-tagged DiagnosticEntry items to a list the caller passes in, and
 * attaches warning text to the matching ModuleStatus in a shared map. The three public methods
 * take the same map and list, so entries pile up in the order the caller invokes them. Module
 * warnings go through one private helper that drops them for modules that are absent or not
 * operational. Entries for the list are added directly and are not filtered that way.
 */
package org.bralevan.axochat.diagnostic

import java.util.Locale
import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.command.ChannelCommand
import org.bralevan.axochat.games.GamesModule
import org.bralevan.axochat.manager.ChatFormatManager

object DiagnosticsVerificationService {

    // Commands that expose the server's plugin list or version and are expected to be blocked.
    private val sensitiveCommands = setOf("/pl", "/plugins", "/version", "/ver")

    /**
     * Compares placeholder tokens found across the plugin's text against which optional
     * integrations are present. It reports each integration as detected, or warns about it when
     * tokens would stay unresolved.
     */
    @JvmStatic
    fun verifyDependencies(
        plugin: AxoChat,
        modules: MutableMap<String, ModuleStatus>,
        entries: MutableList<DiagnosticEntry>
    ) {
        val dependencyManager = plugin.getDependencyManager()
        // This token set drives every dependency decision below, because a missing integration is
        // only flagged when some token actually needs it.
        val allPlaceholders = DiagnosticsTextService.collectAllPlaceholderTokens(plugin)
        // Internal tokens are filtered out, leaving only those that need PlaceholderAPI. The
        // LinkedHashSet keeps first-seen order, so the preview text lists tokens in a stable
        // order.
        val externalPlaceholders = allPlaceholders.filterNot(DiagnosticsTextService::isInternalPlaceholder).toCollection(LinkedHashSet())

        // There are three outcomes: success when PlaceholderAPI is available; a warning plus
        // module warnings when external tokens exist; and a milder warning when only internal
        // tokens are used.
        if (dependencyManager.isPlaceholderApiAvailable()) {
            entries += DiagnosticEntry.success("PlaceholderAPI detectado", "Los placeholders externos pueden resolverse.")
        } else {
            if (externalPlaceholders.isNotEmpty()) {
                entries += DiagnosticEntry.warning(
                    "PlaceholderAPI no detectado",
                    "Se encontraron placeholders externos sin soporte: " + DiagnosticsTextService.preview(externalPlaceholders) + "."
                )
                // These module warnings land only on modules that are currently operational; warn
                // ignores the rest.
                warn(modules, "chat-format", "PlaceholderAPI ausente; algunos formatos mostraran placeholders literales.")
                warn(modules, "hover-messages", "PlaceholderAPI ausente; el hover puede perder datos externos.")
                warn(modules, "joins", "PlaceholderAPI ausente; los mensajes pueden mostrar variables sin resolver.")
            } else {
                entries += DiagnosticEntry.warning("PlaceholderAPI no detectado", "Solo se usaran placeholders internos del plugin.")
            }
        }

        // Detection is by the "luckperms_" prefix, so a token such as "luckperms_prefix" counts
        // while "player_name" does not.
        val luckPermsPlaceholdersPresent = allPlaceholders.any { it.startsWith("luckperms_") }
        // If no LuckPerms tokens are used and LuckPerms is absent, neither branch runs and no
        // entry is produced.
        if (luckPermsPlaceholdersPresent && !dependencyManager.hasLuckPerms()) {
            entries += DiagnosticEntry.warning("LuckPerms no detectado", "Los placeholders de prefijo/rango externos no se resolveran.")
            warn(modules, "chat-format", "LuckPerms ausente; el prefijo/rango puede quedar vacio o literal.")
            warn(modules, "hover-messages", "LuckPerms ausente; el hover no podra enriquecer rangos externos.")
        } else if (dependencyManager.hasLuckPerms()) {
            entries += DiagnosticEntry.success("LuckPerms detectado", "Integracion de rangos disponible.")
        }

        // This check is separate from the token check above, because group formats can need
        // LuckPerms even when no LuckPerms placeholder appears in any text.
        if (plugin.getChatFormatManager().requiresLuckPermsForConfiguredGroups() && !dependencyManager.hasLuckPerms()) {
            entries += DiagnosticEntry.warning(
                "Formatos por grupo sin LuckPerms",
                "Hay grupos con Match primary o inherited, pero no se pueden detectar sin LuckPerms."
            )
            warn(modules, "chat-format", "Algunos formatos de Chat.Groups requieren LuckPerms; solo funcionaran los grupos con Match permission.")
        }

        val hasAxochatBalance = allPlaceholders.contains("axochat_balance")
        val hasVaultPlaceholders = allPlaceholders.any { it.startsWith("vault_") }
        // Balance support counts as requested when the exact "axochat_balance" token appears or
        // any token starts with "vault_".
        val balancePlaceholdersRequested = hasAxochatBalance || hasVaultPlaceholders

        // The branches are ordered so that a registered economy always wins. Next comes Vault
        // being installed without an economy provider, then Vault missing entirely. When no
        // balance token is requested and there is no economy, nothing is reported.
        if (dependencyManager.hasVaultEconomy()) {
            val providerName = dependencyManager.economyProviderName
            // A null or blank provider name is replaced with the generic text, so the success
            // message never shows an empty name.
            val providerText = if (providerName.isNullOrBlank()) "provider desconocido" else providerName
            entries += DiagnosticEntry.success("Economia detectada por Vault", "Proveedor activo: $providerText.")
        } else if (balancePlaceholdersRequested && dependencyManager.isVaultPluginAvailable()) {
            entries += DiagnosticEntry.warning("Vault detectado sin economia", "Vault esta instalado, pero ningun plugin registro un proveedor Economy.")
            warn(modules, "hover-messages", "Vault esta presente, pero no hay proveedor de economia registrado.")
        } else if (balancePlaceholdersRequested) {
            entries += DiagnosticEntry.warning("Vault no detectado", "Los placeholders de saldo usaran fallback.")
            warn(modules, "hover-messages", "Vault no detectado; el saldo se mostrara como fallback.")
        }

        // This is flagged as an error rather than a warning, because PlaceholderAPI is enabled yet
        // the plugin's own expansion object is null.
        if (plugin.isPlaceholderAPIEnabled && plugin.getPlaceholderExpansion() == null) {
            entries += DiagnosticEntry.error("Expansion interna no registrada", "PlaceholderAPI esta activo pero la expansion de AxoChat no se registro.")
        }
    }

    /**
     * Checks each module's configuration only while that module is operational. Most findings
     * produce both a module warning and a list entry; the severity depends on whether chat output
     * would lose the message itself (error) or only decoration (warning).
     */
    @JvmStatic
    fun verifyModuleConfiguration(
        plugin: AxoChat,
        modules: MutableMap<String, ModuleStatus>,
        entries: MutableList<DiagnosticEntry>
    ) {
        val config = plugin.getConfigManager().getConfig()
        val autoBroadcast = plugin.getConfigManager().getAutoBroadcast()
        val formatManager = plugin.getChatFormatManager()
        val globalFormat = formatManager.getGlobalFormat()
        val globalFormatPath = formatManager.getGlobalFormatPath()

        // A format missing the message placeholder is an error because the player's text would not
        // appear. A missing player placeholder, checked next, is only a warning.
        if (isOperational(modules, "chat-format") && !DiagnosticsTextService.containsMessagePlaceholder(globalFormat)) {
            warn(modules, "chat-format", "El formato principal del chat no contiene un placeholder de mensaje.")
            entries += DiagnosticEntry.error("Formato de chat invalido", "$globalFormatPath debe incluir {message}, <message> o %message%.")
        }
        if (isOperational(modules, "chat-format") && !DiagnosticsTextService.containsPlayerPlaceholder(globalFormat)) {
            warn(modules, "chat-format", "El formato principal del chat no contiene un placeholder de jugador.")
            entries += DiagnosticEntry.warning("Formato de chat incompleto", "$globalFormatPath no incluye %player_name% ni %player%.")
        }
        if (isOperational(modules, "chat-format")) {
            // Every configured group is checked for both placeholders, a recognised match mode,
            // and a permission when the group uses permission matching.
            formatManager.getConfiguredGroups().values.forEach { group ->
                val formatPath = group.path() + ".Format"
                val format = group.format()
                if (!DiagnosticsTextService.containsMessagePlaceholder(format)) {
                    warn(modules, "chat-format", "El formato del grupo '" + group.key() + "' no muestra el mensaje del jugador.")
                    entries += DiagnosticEntry.error("Formato de grupo invalido", "$formatPath no contiene placeholder de mensaje.")
                }
                if (!DiagnosticsTextService.containsPlayerPlaceholder(format)) {
                    warn(modules, "chat-format", "El formato del grupo '" + group.key() + "' no muestra el nombre del jugador.")
                    entries += DiagnosticEntry.warning("Formato de grupo incompleto", "$formatPath no incluye %player_name% ni %player%.")
                }
                // An unrecognised Match value only produces a warning, since the warning text says
                // primary is used in its place.
                if (!group.validMatchMode()) {
                    warn(modules, "chat-format", "El grupo '" + group.key() + "' tiene un Match desconocido; se usara primary.")
                    entries += DiagnosticEntry.warning("Match de grupo invalido", group.path() + ".Match debe ser primary, inherited o permission.")
                }
                // The permission check runs only when matchMode() resolves to PERMISSION. A group
                // with an invalid mode therefore skips it.
                if (group.matchMode() == ChatFormatManager.GroupMatchMode.PERMISSION) {
                    val permission = group.permission()
                    if (permission.isNullOrBlank()) {
                        warn(modules, "chat-format", "El grupo '" + group.key() + "' usa Match permission sin definir Permission.")
                        entries += DiagnosticEntry.error("Permiso de grupo faltante", group.path() + ".Permission es obligatorio con Match permission.")
                    }
                }
            }
        }

        val channelsSection = config.getConfigurationSection("channels")
        // Channels are checked only when the channel system reports itself configured and the
        // "channels" section exists. A missing section quietly skips the loop.
        if (ChannelCommand.isChannelSystemConfigured(plugin) && channelsSection != null) {
            channelsSection.getKeys(false).forEach { channelId ->
                val format = config.getString("channels.$channelId.format", "")
                // A blank or missing channel format adds a list entry but no module warning. A
                // non-blank format without the message placeholder warns chat-format and is logged
                // as an error.
                if (format.isNullOrBlank()) {
                    entries += DiagnosticEntry.warning("Canal sin formato", "channels.$channelId.format esta vacio.")
                } else if (!DiagnosticsTextService.containsMessagePlaceholder(format)) {
                    warn(modules, "chat-format", "El canal '$channelId' no muestra el mensaje del jugador.")
                    entries += DiagnosticEntry.error("Canal invalido", "channels.$channelId.format no contiene placeholder de mensaje.")
                }
            }
        }

        if (isOperational(modules, "per-world-chat")) {
            val perWorldFormat = config.getString("per-world-chat.format", "")
            // A blank general per-world format is skipped rather than flagged, so leaving it unset
            // produces no findings.
            if (!perWorldFormat.isNullOrBlank()) {
                if (!DiagnosticsTextService.containsMessagePlaceholder(perWorldFormat)) {
                    warn(modules, "chat-format", "El formato general de per-world-chat no muestra el mensaje del jugador.")
                    entries += DiagnosticEntry.error("Formato per-world invalido", "per-world-chat.format no contiene placeholder de mensaje.")
                }
                if (!DiagnosticsTextService.containsPlayerPlaceholder(perWorldFormat)) {
                    warn(modules, "chat-format", "El formato general de per-world-chat no muestra el nombre del jugador.")
                    entries += DiagnosticEntry.warning("Formato per-world incompleto", "per-world-chat.format no incluye %player_name% ni %player%.")
                }
            }

            val groupFormatsSection = config.getConfigurationSection("per-world-chat.group-formats")
            if (groupFormatsSection != null) {
                for (groupKey in groupFormatsSection.getKeys(false)) {
                    // The elvis continue skips keys whose value is not a string, and the blank
                    // check just below skips empty ones. Both cases avoid false placeholder
                    // errors.
                    val format = groupFormatsSection.getString(groupKey, "") ?: continue
                    if (format.isBlank()) {
                        continue
                    }
                    if (!DiagnosticsTextService.containsMessagePlaceholder(format)) {
                        warn(modules, "chat-format", "El grupo per-world '$groupKey' no muestra el mensaje del jugador.")
                        entries += DiagnosticEntry.error("Formato per-world invalido", "per-world-chat.group-formats.$groupKey no contiene placeholder de mensaje.")
                    }
                    if (!DiagnosticsTextService.containsPlayerPlaceholder(format)) {
                        warn(modules, "chat-format", "El grupo per-world '$groupKey' no muestra el nombre del jugador.")
                        entries += DiagnosticEntry.warning("Formato per-world incompleto", "per-world-chat.group-formats.$groupKey no incluye %player_name% ni %player%.")
                    }
                }
            }

            val groupedWorldsSection = config.getConfigurationSection("per-world-chat.grouped-worlds")
            // The cross-check needs both sections. When grouped-worlds is absent entirely, format
            // groups with no matching world group go unreported.
            if (groupFormatsSection != null && groupedWorldsSection != null) {
                for (groupKey in groupFormatsSection.getKeys(false)) {
                    if (!groupedWorldsSection.contains(groupKey)) {
                        entries += DiagnosticEntry.warning(
                            "Formato per-world sin grupo",
                            "Existe per-world-chat.group-formats.$groupKey sin un grupo equivalente en grouped-worlds."
                        )
                    }
                }
            }
        }

        // When chat-format is down, each of the four listed modules that is still operational gets
        // a warning. The summary entry is added even if none of them is operational.
        if (!isOperational(modules, "chat-format")) {
            listOf("chat-emojis", "hover-messages", "chat-reactions", "placeholders").forEach { moduleName ->
                if (isOperational(modules, moduleName)) {
                    warn(modules, moduleName, "chat-format desactivado; la integracion completa con el flujo de chat queda limitada.")
                }
            }
            entries += DiagnosticEntry.warning("Flujo principal de chat limitado", "chat-format esta desactivado; algunos modulos perderan integracion.")
        }

        // Only the spy module is warned here, because warn would ignore private-messages when it
        // is not operational anyway.
        if (isOperational(modules, "spy") && !isOperational(modules, "private-messages")) {
            warn(modules, "spy", "Private Messages es obligatorio para spy.")
            entries += DiagnosticEntry.error("Dependencia rota", "spy requiere que private-messages este activo.")
        }

        if (isOperational(modules, "chat-bubbles")) {
            warn(modules, "chat-bubbles", "Modulo experimental; no se recomienda para produccion.")
            entries += DiagnosticEntry.warning("Modulo experimental", "chat-bubbles sigue marcado como experimental.")
        }

        if (isOperational(modules, "hover-messages") && plugin.getHoverChatService().configuredLineCount == 0) {
            warn(modules, "hover-messages", "No hay lineas configuradas para el hover.")
            entries += DiagnosticEntry.warning("Hover vacio", "hover-chat.lines no contiene lineas utiles.")
        }

        if (isOperational(modules, "chat-reactions") && plugin.getReactionManager().getReactionDefinitionCount() == 0) {
            warn(modules, "chat-reactions", "No hay reacciones configuradas.")
            entries += DiagnosticEntry.warning("Reacciones vacias", "chat-reactions esta activo pero sin definiciones.")
        }

        if (isOperational(modules, "placeholders")) {
            // The placeholder key defaults to "[item]", so only an explicitly blank value trips
            // the check. The format defaults to "", so leaving it unset does trip the check while
            // the feature is enabled, which is its default.
            val placeholder = config.getString("item-placeholder.placeholder", "[item]")
            val format = config.getString("item-placeholder.format", "")
            if (config.getBoolean("item-placeholder.enabled", true) && (placeholder.isNullOrBlank() || format.isNullOrBlank())) {
                warn(modules, "placeholders", "La configuracion de [item] esta incompleta.")
                entries += DiagnosticEntry.warning("Placeholder de item incompleto", "item-placeholder necesita placeholder y format validos.")
            }
        }

        if (isOperational(modules, "auto-broadcast")) {
            // The default of 300 passes. An explicit 0 or a negative value is reported as an
            // error.
            val interval = autoBroadcast.getLong("interval", 300)
            val messages = autoBroadcast.getConfigurationSection("messages")
            if (interval <= 0) {
                warn(modules, "auto-broadcast", "El intervalo del autobroadcast es invalido.")
                entries += DiagnosticEntry.error("Intervalo invalido", "AutoBroadcast.interval debe ser mayor que 0.")
            }
            // A missing messages section and an empty one are treated the same way.
            if (messages == null || messages.getKeys(false).isEmpty()) {
                warn(modules, "auto-broadcast", "No hay mensajes configurados para autobroadcast.")
                entries += DiagnosticEntry.warning("Autobroadcast vacio", "AutoBroadcast.yml no contiene mensajes utilizables.")
            }
        }

        if (isOperational(modules, "games")) {
            // The value falls into three ranges. For example, 0 is an error, 20 is an aggressive
            // warning, and 30 or more passes silently.
            val interval = config.getLong("games.auto-event.interval-seconds", 300)
            if (interval <= 0) {
                warn(modules, "games", "El intervalo automatico de juegos es invalido.")
                entries += DiagnosticEntry.error("Intervalo de juegos invalido", "games.auto-event.interval-seconds debe ser mayor que 0.")
            } else if (interval < 30) {
                warn(modules, "games", "El intervalo automatico es muy agresivo.")
                entries += DiagnosticEntry.warning("Intervalo de juegos agresivo", "Menos de 30 segundos puede generar spam y carga innecesaria.")
            }

            // The safe cast yields null when the registered module is not a GamesModule or is
            // missing, so the empty-pool check is skipped instead of throwing.
            val gamesModule = plugin.getModuleManager().getModule("games") as? GamesModule
            if (gamesModule?.gameManager != null && gamesModule.gameManager.getAvailableGames().isEmpty()) {
                warn(modules, "games", "No hay minijuegos disponibles tras la carga.")
                entries += DiagnosticEntry.warning("Pool de juegos vacio", "games.yml no habilito minijuegos validos.")
            }
        }

        if (isOperational(modules, "anti-spam")) {
            val messageDelay = config.getDouble("anti-spam.message-delay", 1.5)
            val commandDelay = config.getDouble("anti-spam.command-delay", 1.0)
            val similarity = config.getDouble("anti-spam.similarity-threshold", 0.85)
            val memory = config.getInt("anti-spam.repeated-messages-memory", 3)
            // Delays may be zero but not negative. Memory must be at least 1, and similarity must
            // lie in the range (0, 1]. For example, similarity 0.85 passes, while 0.0 or 1.2 trips
            // the warning.
            if (messageDelay < 0 || commandDelay < 0 || memory < 1 || similarity <= 0.0 || similarity > 1.0) {
                warn(modules, "anti-spam", "La configuracion contiene valores fuera de rango.")
                entries += DiagnosticEntry.warning("Anti-spam con valores invalidos", "Revisa delays, similarity-threshold y repeated-messages-memory.")
            }
        }

        if (isOperational(modules, "anti-unicode")) {
            val whitelist = config.getString("anti-unicode.whitelist", "")
            val strict = config.getDouble("anti-unicode.thresholds.strict", 20.0)
            val normal = config.getDouble("anti-unicode.thresholds.normal", 40.0)
            val relaxed = config.getDouble("anti-unicode.thresholds.relaxed", 60.0)
            // Thresholds must be positive and non-decreasing, and equal neighbours are allowed.
            // For example, 20/40/60 passes while 50/40/60 fails. A blank whitelist also raises
            // this same warning.
            if (whitelist.isNullOrBlank() || strict <= 0 || normal <= 0 || relaxed <= 0 || strict > normal || normal > relaxed) {
                warn(modules, "anti-unicode", "Thresholds o whitelist invalidos.")
                entries += DiagnosticEntry.warning("Anti-unicode inconsistente", "Las thresholds deben ser positivas y ascendentes.")
            }
        }

        if (isOperational(modules, "blocked-commands") && config.getStringList("blocked-commands.commands").isEmpty()) {
            warn(modules, "blocked-commands", "No hay comandos bloqueados configurados.")
            entries += DiagnosticEntry.warning("Lista de bloqueos vacia", "blocked-commands.commands esta vacia.")
        }

        if (isOperational(modules, "logs")) {
            val fileName = config.getString("logs.file-name", "logs.txt")
            if (fileName.isNullOrBlank()) {
                warn(modules, "logs", "logs.file-name esta vacio.")
                entries += DiagnosticEntry.error("Archivo de logs invalido", "logs.file-name no puede quedar vacio.")
            }
        }
    }

    /**
     * Reports risky combinations of protection modules and chat permission flags. It adds list
     * entries, and adds module warnings only where a related module is operational.
     */
    @JvmStatic
    fun verifySecurity(
        plugin: AxoChat,
        modules: MutableMap<String, ModuleStatus>,
        entries: MutableList<DiagnosticEntry>
    ) {
        val config = plugin.getConfigManager().getConfig()

        // These three checks add list entries only. A module warning here would be dropped anyway,
        // because the module is not operational.
        if (!isOperational(modules, "anti-spam")) {
            entries += DiagnosticEntry.warning("Anti-spam desactivado", "El chat queda expuesto a flood y repeticion agresiva.")
        }
        if (!isOperational(modules, "blocked-commands")) {
            entries += DiagnosticEntry.warning("Bloqueo de comandos desactivado", "Comandos sensibles del servidor quedan sin filtro.")
        }
        if (!isOperational(modules, "anti-unicode")) {
            entries += DiagnosticEntry.warning("Anti-unicode desactivado", "Se reduce la proteccion frente a texto malicioso u ofuscado.")
        }

        // Both flags default to true, so the error appears only when minimessage-security.enabled
        // is explicitly set to false.
        if (config.getBoolean("chat.allow-minimessage", true) && !config.getBoolean("minimessage-security.enabled", true)) {
            warn(modules, "chat-format", "MiniMessage esta permitido sin la capa de seguridad.")
            entries += DiagnosticEntry.error("MiniMessage inseguro", "Activa minimessage-security para evitar etiquetas peligrosas.")
        }
        if (config.getBoolean("chat.allow-minimessage", true) &&
            !config.getBoolean("chat.require-minimessage-permission", config.getBoolean("minimessage-permissions.enabled", true))
        ) {
            warn(modules, "chat-format", "MiniMessage esta habilitado sin permiso dedicado.")
            entries += DiagnosticEntry.warning("MiniMessage abierto", "Todos los jugadores podran usar etiquetas avanzadas.")
        }
        if (config.getBoolean("chat.allow-colors", true) && !config.getBoolean("chat.require-color-permission", true)) {
            entries += DiagnosticEntry.warning("Colores sin restriccion", "Todos los jugadores podran usar formatos de color.")
        }

        // The permission key has a non-blank default, so the error appears only when it is
        // explicitly blanked. Otherwise the configured permission is named in a warning.
        if (config.getBoolean("minimessage-security.rules.run_command.allow", false)) {
            val permission = config.getString("minimessage-security.rules.run_command.permission", "axochat.minimessage.run_command")
            if (permission.isNullOrBlank()) {
                entries += DiagnosticEntry.error("run_command sin permiso", "Define un permiso explicito para click:run_command.")
            } else {
                entries += DiagnosticEntry.warning("run_command habilitado", "Revisa cuidadosamente a quien otorgas $permission.")
            }
        }

        // A cooldown of 0 or below is flagged; the default of 3 passes.
        if (isOperational(modules, "chat-reactions") && config.getLong("chat-reactions.cooldown-seconds", 3) <= 0) {
            warn(modules, "chat-reactions", "Cooldown de reacciones desactivado.")
            entries += DiagnosticEntry.warning("Cooldown de reacciones en 0", "Puede facilitar spam visual en el chat.")
        }

        // The warning fires whenever command logging is left at its default of true.
        if (isOperational(modules, "logs") && config.getBoolean("logs.log-commands", true)) {
            warn(modules, "logs", "El log de comandos puede registrar credenciales o datos sensibles.")
            entries += DiagnosticEntry.warning("Log de comandos activo", "Considera desactivarlo en produccion si hay comandos sensibles.")
        }

        if (isOperational(modules, "blocked-commands")) {
            val blockedCommands = config.getStringList("blocked-commands.commands")
                .map { it.lowercase(Locale.ROOT) }
                .toSet()
            // Sorting makes the message stable. For example, a configured list of ["/PL",
            // "/plugins"] leaves "/ver" and "/version" missing, which appear as "Faltan: /ver,
            // /version".
            val missingSensitive = sensitiveCommands.filterNot(blockedCommands::contains).sorted()
            if (missingSensitive.isNotEmpty()) {
                entries += DiagnosticEntry.warning("Comandos sensibles sin bloqueo", "Faltan: " + missingSensitive.joinToString(", "))
            }
        }
    }

    /**
     * A missing key or a null state both count as not operational, so unknown module names never
     * pass a gate.
     */
    private fun isOperational(modules: Map<String, ModuleStatus>, key: String): Boolean {
        return modules[key]?.state?.isOperational() == true
    }

    /**
     * Warnings for unknown or non-operational modules are dropped silently. As a result, the
     * dependency warnings in verifyDependencies reach only the modules that are currently running.
     */
    private fun warn(modules: Map<String, ModuleStatus>, key: String, warning: String) {
        val module = modules[key]
        if (module != null && module.state.isOperational()) {
            module.addWarning(warning)
        }
    }
}
