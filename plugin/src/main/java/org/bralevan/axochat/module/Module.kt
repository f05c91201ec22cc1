package org.bralevan.axochat.module

import kotlin.jvm.JvmField

import org.bralevan.axochat.AxoChat

/**
 * Contrato base para módulos funcionales.
 */
abstract class Module(@JvmField protected val plugin: AxoChat, val name: String) {
    /**
     * Starts false. ModuleManager sets it after enable() or disable(), so implementations do not
     * set it themselves.
     */
    var isEnabled: Boolean = false

    /**
     * Activa el módulo.
     */
    abstract fun enable()

    /**
     * Desactiva el módulo.
     */
    abstract fun disable()

    /**
     * Registra comandos del módulo; por defecto no hace nada.
     */
    open fun registerCommands() {
    }
}
