/*
 * Bridge choices read from the multi-server method setting, with AUTO triggering detection.
 */
package org.bralevan.axochat.network;

public enum NetworkBridgeType {
    AUTO,
    REDIS,
    PLUGIN_MESSAGING,
    STANDALONE
}
