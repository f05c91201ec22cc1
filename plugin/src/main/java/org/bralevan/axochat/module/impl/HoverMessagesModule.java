/*
 * Registers a module under the "hover-messages" key whose enable and disable steps perform no
 * work.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;

public class HoverMessagesModule extends org.bralevan.axochat.module.Module {
    public HoverMessagesModule(AxoChat plugin) {
        super(plugin, "hover-messages");
    }

    @Override
    public void enable() {
    }

    @Override
    public void disable() {
    }
}
