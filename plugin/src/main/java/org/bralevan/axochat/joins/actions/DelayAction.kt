/*
 * Holds a wait length as ticks, twenty per second, so 3 seconds gives 60; execute does nothing.
 */
package org.bralevan.axochat.joins.actions

import org.bralevan.axochat.joins.Action
import org.bukkit.entity.Player

class DelayAction(seconds: Long) : Action {
    val ticks: Long = seconds * 20

    override fun execute(player: Player) {
    }
}
