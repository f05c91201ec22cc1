/*
 * Read-only record of one registered chat message: id, author, preview and creation time.
 */
package org.bralevan.axochat.reaction

import java.util.UUID

class ChatMessageEntry(
    val id: String?,
    val authorId: UUID?,
    val preview: String?,
    val createdAt: Long
)
