/*
 * Settings for one reaction: chat icon, permission, texture, particle, sound, scale, vertical
 * offset, duration and in/out animation timing.
 */
package org.bralevan.axochat.reaction

class ReactionDefinition(
    val key: String?,
    val displayName: String?,
    val chatIcon: String?,
    val permission: String?,
    val textureUrl: String?,
    val particle: String?,
    val sound: String?,
    val scale: Double,
    val offsetY: Double,
    val durationTicks: Long,
    val animationInTicks: Int,
    val animationOutTicks: Int,
    val animationStyle: String?
)
