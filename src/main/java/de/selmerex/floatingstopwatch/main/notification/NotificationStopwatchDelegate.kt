/*
 * Starts and stops a stopwatch's notification service, found by reflection as a fixed class-name
 * prefix followed by the id, so an id without such a class throws.
 */
package de.selmerex.floatingstopwatch.main.notification

import android.content.Context
import android.content.Intent

object NotificationStopwatchDelegate {
    fun stopTimer(context: Context, id: Int) {
        val service = Intent(context, Class.forName("de.selmerex.floatingstopwatch.service.notification.NotificationService$id"))
        context.stopService(service)
    }

    fun startTimer(context: Context, id: Int) {
        // Any service already running for this id is asked to stop before the new start.
        stopTimer(context, id)
        val startIntent = Intent(context, Class.forName("de.selmerex.floatingstopwatch.service.notification.NotificationService$id"))
        context.startService(startIntent)
    }
}
