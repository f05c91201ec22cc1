/*
 * Exposes static entry points that hand plugin enable and disable to the plugin's runtime methods.
 */
package org.bralevan.axochat.bootstrap

import org.bralevan.axochat.AxoChat

object AxoChatBootstrap {

    @JvmStatic
    fun enable(plugin: AxoChat) = plugin.enableRuntime()

    @JvmStatic
    fun disable(plugin: AxoChat) = plugin.disableRuntime()
}
