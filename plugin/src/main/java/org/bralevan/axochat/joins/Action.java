/*
 * One step run for a player; JoinsManager calls execute for each queued action.
 */
package org.bralevan.axochat.joins;

import org.bukkit.entity.Player;

public interface Action {

    void execute(Player player);

}
