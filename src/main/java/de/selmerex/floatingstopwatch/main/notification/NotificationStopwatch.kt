/*
 * Serializable stopwatch whose title, enabled flag and state are mutable; only id 1 is free.
 */
package de.selmerex.floatingstopwatch.main.notification

import java.io.Serializable

data class NotificationStopwatch(
    val id: Int,
    var title: String,
    var enabled: Boolean,
    var state: NotificationState,
) : Serializable {

    val isFree: Boolean get() {
        return id == 1
    }
}
