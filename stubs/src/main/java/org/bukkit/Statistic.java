// Stand-in for Paper's API (stubs/): only the members AxoChat calls, written from its callers.
package org.bukkit;

public enum Statistic {
    DEATHS, PLAYER_KILLS, PLAY_ONE_MINUTE
}
