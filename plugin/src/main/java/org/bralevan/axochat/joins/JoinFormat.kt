package org.bralevan.axochat.joins

/**
 * Holds one format's priority, optional permission, first-join flag and raw join and quit action
 * lines.
 */
open class JoinFormat(open val priority: Int, open val permission: String?, open val isFirstJoin: Boolean, open val joinActions: List<String>?, open val quitActions: List<String>?)
