/*
 * Owns one repeating broadcast task. Enabling stops any task still held and starts a new one.
 * Disabling stops the task and drops it.
 */
package org.bralevan.axochat.module.impl;

import org.bralevan.axochat.AxoChat;
import org.bralevan.axochat.module.Module;
import org.bralevan.axochat.task.AutoBroadcastTask;

public class AutoBroadcastModule extends Module {

    private AutoBroadcastTask task;

    public AutoBroadcastModule(final AxoChat plugin) {
        super(plugin, "auto-broadcast");
    }

    @Override
    public void enable() {
        // Detener task anterior si existe
        if (this.task != null) {
            // Stops the old task before replacing it, so enabling twice in a row does not leave
            // two broadcast loops running.
            this.task.stop();
        }

        this.task = new AutoBroadcastTask(this.plugin);
        this.task.start();
    }

    @Override
    public void disable() {
        if (this.task != null) {
            this.task.stop();
            // Clearing the field makes a second disable a no-op and lets the next enable start
            // cleanly.
            this.task = null;
        }
    }
}
