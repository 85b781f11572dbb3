/*
 * Immutable, serializable snapshot of a notification: its id, running flag and text.
 */
package de.selmerex.floatingstopwatch.main.notification

import java.io.Serializable

data class NotificationState(
    val id: Int,
    val running: Boolean,
    val text: String
) : Serializable
