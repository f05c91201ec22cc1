/*
 * Module health states; only ACTIVE and WARNING count as operational, which decides whether load
 * times are shown.
 */
package org.bralevan.axochat.diagnostic

enum class ModuleHealthState {
    ACTIVE,
    WARNING,
    DISABLED,
    ERROR,
    ;

    fun isOperational(): Boolean = this == ACTIVE || this == WARNING
}
