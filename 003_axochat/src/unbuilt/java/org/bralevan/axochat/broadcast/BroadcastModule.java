/*
 * Offers enable and disable hooks whose bodies are empty, so calling either changes nothing.
 */
package org.bralevan.axochat.broadcast;

public class BroadcastModule {

    public void enable() {}

    public void disable() {}
}
