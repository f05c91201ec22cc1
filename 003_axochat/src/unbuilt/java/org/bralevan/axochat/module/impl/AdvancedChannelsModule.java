/*
 * Connects the advanced-channels module to the chat channel service. Enabling the module reloads
 * that service, and disabling it does nothing, so the service keeps its state.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.module.Module;

public final class AdvancedChannelsModule extends Module {

    public AdvancedChannelsModule(final AxoChat plugin) {
        super(plugin, "advanced-channels");
    }

    @Override
    public void enable() {
        this.plugin.getChatChannelService().reload();
    }

    @Override
    public void disable() {
    }
}
