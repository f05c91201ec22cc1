package org.bralevan.axochat.views;

/**
 * What a snapshot shows: the player's inventory, ender chest or head.
 */
public enum ViewType {
    INVENTORY,
    ENDERCHEST,
    HEAD
}
