/*
 * Placeholder for the chat-bubbles module. Each time it is enabled, it logs two warnings, and
 * disabling does nothing.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.module.Module;

public class ChatBubblesModule extends Module {
    public ChatBubblesModule(final AxoChat plugin) {
        super(plugin, "chat-bubbles");
    }

    @Override
    public void enable() {
        // These warnings are logged again on every enable, not only the first one.
        this.plugin.getLogger().warning("[AxoChat] El modulo 'chat-bubbles' sigue siendo experimental.");
        this.plugin.getLogger().warning("[AxoChat] Se recomienda mantenerlo desactivado en entornos de produccion hasta implementar el renderizado completo.");
    }

    @Override
    public void disable() {}
}
