package org.bralevan.axochat.manager

import java.util.logging.Level
import java.util.logging.Logger

import org.bralevan.axochat.AxoChat
import org.bralevan.axochat.bootstrap.ModuleBootstrap
import org.bralevan.axochat.diagnostic.ModuleStatus
import org.bralevan.axochat.module.Module

/**
 * Administra el ciclo de vida de los modulos del plugin.
 */
class ModuleManager(private val plugin: AxoChat) {
    /**
     * Insertion order is kept, so commands, loading, statuses and disableAll all follow the order
     * ModuleBootstrap registered the modules.
     */
    private val modules: MutableMap<String, Module> = LinkedHashMap()

    /**
     * Instancia todos los modulos disponibles una sola vez.
     */
    fun initModules() {
        // A non-empty map means bootstrap already ran, so repeat calls add nothing. If bootstrap
        // registered no modules, a later call runs it again.
        if (modules.isNotEmpty()) return

        ModuleBootstrap.registerModules(plugin, modules)
    }

    /**
     * Registra comandos de cada modulo despues de instanciarlos.
     */
    fun registerCommands() {
        modules.forEach { (moduleKey, module) ->
            try {
                module.registerCommands()
            } catch (exception: Exception) {
                // A failure is logged and skipped so the remaining modules still get their
                // commands.
                plugin.logger.log(Level.SEVERE, "Error al registrar comandos del modulo '$moduleKey'", exception)
            }
        }
    }

    /**
     * Carga o descarga modulos segun la configuracion actual.
     *
     * @return diagnostico de cada modulo.
     */
    fun loadModules(): List<ModuleStatus> {
        val logger = plugin.logger
        val statuses = mutableListOf<ModuleStatus>()

        modules.forEach { (moduleKey, module) ->
            val isEnabledInConfig = isModuleEnabledInConfig(moduleKey)
            val status = ModuleStatus(moduleKey)
            status.isConfiguredEnabled = isEnabledInConfig

            if (isEnabledInConfig) {
                // This check also runs for modules that are already active, so turning off a
                // dependency stops them on the next load.
                val dependencyIssue = resolveHardDependencyIssue(moduleKey)
                if (dependencyIssue != null) {
                    // disable() is called even if the module was never enabled, so implementations
                    // must tolerate that.
                    safelyDisableModule(module, logger, moduleKey)
                    status.markDisabled(dependencyIssue)
                    statuses += status
                    return@forEach
                }

                if (!module.isEnabled) {
                    val startTime = System.nanoTime()
                    try {
                        module.enable()
                        module.isEnabled = true
                    } catch (exception: Exception) {
                        // This undoes whatever enable() set up before it threw, leaving the module
                        // marked inactive.
                        safelyDisableModule(module, logger, moduleKey)
                        module.isEnabled = false
                        plugin.logger.log(Level.SEVERE, "Error al activar el módulo: $moduleKey", exception)
                        status.markError("Error de carga: ${compact(exception)}")
                        statuses += status
                        return@forEach
                    }
                    // Elapsed nanoseconds become whole milliseconds, truncated. For example,
                    // 2_500_000 ns reports as 2 ms.
                    status.markActive((System.nanoTime() - startTime) / 1_000_000L)
                } else {
                    // A module that was already running reports zero load time because nothing was
                    // started.
                    status.markActive(0L)
                }
                statuses += status
            } else {
                if (module.isEnabled) {
                    try {
                        module.disable()
                        module.isEnabled = false
                    } catch (exception: Exception) {
                        // isEnabled stays true when disable() throws, so the next load tries to
                        // stop it again.
                        plugin.logger.log(Level.SEVERE, "Error al desactivar el módulo: $moduleKey", exception)
                        status.markError("Error al desactivar: ${compact(exception)}")
                        statuses += status
                        return@forEach
                    }
                }
                status.markDisabled("Deshabilitado en config")
                statuses += status
            }
        }

        return statuses
    }

    /**
     * Desactiva todos los modulos activos.
     */
    fun disableAll() {
        modules.values.forEach { module ->
            if (!module.isEnabled) return@forEach

            try {
                module.disable()
            } catch (exception: Exception) {
                plugin.logger.log(Level.SEVERE, "Error al desactivar un módulo", exception)
            } finally {
                // Unlike loadModules, the module counts as stopped even when disable() threw.
                module.isEnabled = false
            }
        }
    }

    /**
     * Consulta rápida de estado por nombre de módulo.
     */
    fun isModuleEnabled(name: String): Boolean {
        // Unknown names count as disabled.
        return modules[name]?.isEnabled ?: false
    }

    /**
     * Devuelve la instancia de un módulo por nombre, o null si no existe.
     */
    fun getModule(name: String): Module? = modules[name]

    /**
     * Lee el estado configurado de un módulo desde config.yml.
     */
    fun isModuleConfiguredEnabled(name: String): Boolean = isModuleEnabledInConfig(name)

    /**
     * Estado por defecto cuando config.yml no trae una clave para el módulo.
     */
    fun getModuleDefaultState(name: String): Boolean = ModuleBootstrap.defaultEnabled(name)

    /**
     * Lee el estado configurado de un módulo desde config.yml.
     */
    private fun isModuleEnabledInConfig(configKey: String): Boolean {
        val fallback = getModuleDefaultState(configKey)
        val configuration = plugin.configManager?.getConfig() ?: return fallback
        val modulesSection = configuration.getConfigurationSection("modules") ?: return fallback

        // Both "modules.<key>: true" and "modules.<key>.enabled: true" are accepted. A missing
        // config, section or key falls back to the bootstrap default.
        return if (modulesSection.isConfigurationSection(configKey)) {
            modulesSection.getConfigurationSection(configKey)?.getBoolean("enabled", fallback) ?: fallback
        } else {
            modulesSection.getBoolean(configKey, fallback)
        }
    }

    /**
     * Comprueba las dependencias obligatorias entre módulos.
     *
     * @param configKey clave del módulo configurado en `modules`.
     * @return motivo de falla o null cuando no hay conflicto.
     */
    private fun resolveHardDependencyIssue(configKey: String): String? {
        // This only checks that private-messages is enabled in config, not that it loaded
        // successfully.
        if (configKey == "spy" && !isModuleEnabledInConfig("private-messages")) {
            return "Dependencia faltante: private-messages"
        }

        return null
    }

    /**
     * Revierte un módulo tras fallo parcial de activación.
     */
    private fun safelyDisableModule(module: Module, logger: Logger, configKey: String) {
        try {
            module.disable()
        } catch (disableException: Exception) {
            logger.log(Level.WARNING, "No se pudo revertir el módulo '$configKey' tras un fallo", disableException)
        } finally {
            module.isEnabled = false
        }
    }

    /**
     * Genera una versión compacta del error para consola admin.
     */
    private fun compact(throwable: Throwable): String {
        val message = throwable.message
        // This gives "IllegalStateException: text", or just the class name when the message is
        // null or blank.
        return if (message.isNullOrBlank()) throwable.javaClass.simpleName else "${throwable.javaClass.simpleName}: $message"
    }
}
