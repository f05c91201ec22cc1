package org.bralevan.axochat.manager

import java.util.UUID

/**
 * Destinatario del último mensaje privado, junto con el momento en que se registró.
 */
class ReplyTarget(val targetId: UUID?, val targetName: String?) {
    /**
     * Epoch milliseconds fixed when the instance is built; it changes only by creating a new
     * target.
     */
    val timestamp: Long = System.currentTimeMillis()

}
