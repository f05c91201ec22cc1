/*
 * Holds one join format from the config: its priority, the permission a player needs (empty means
 * none), whether it applies only to first joins, and the raw action strings for join and quit. The
 * fields are final, and each list is the one passed in.
 */
package org.bralevan.axochat.joins;

import java.util.List;

public class JoinFormat {

    private final int priority;
    private final String permission;
    private final boolean firstJoin;
    private final List<String> joinActions;
    private final List<String> quitActions;

    public JoinFormat(int priority, String permission, boolean firstJoin, List<String> joinActions, List<String> quitActions) {
        this.priority = priority;
        this.permission = permission;
        this.firstJoin = firstJoin;
        this.joinActions = joinActions;
        this.quitActions = quitActions;
    }

    public int getPriority() { return priority; }
    public String getPermission() { return permission; }
    public boolean isFirstJoin() { return firstJoin; }
    public List<String> getJoinActions() { return joinActions; }
    public List<String> getQuitActions() { return quitActions; }
}
