/*
 * Declares the chat-colors module with empty enable and disable hooks, holding no listeners or
 * commands of its own.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;

public final class ChatColorsModule extends org.bralevan.axochat.module.Module {
    public ChatColorsModule(AxoChat plugin) {
        super(plugin, "chat-colors");
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }
}
