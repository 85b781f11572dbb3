/*
 * Starts and stops the floating stopwatch service whose class name is built from the stopwatch id.
 */
package de.selmerex.floatingstopwatch.main

import android.content.Context
import android.content.Intent

object FloatingStopwatchDelegate {
    fun stopTimer(context: Context, id: Int) {
        // Class.forName throws ClassNotFoundException when no service class exists for this id,
        // e.g. StopwatchService7 for id 7.
        context.stopService(
            Intent(
                context,
                Class.forName("de.selmerex.floatingstopwatch.service.floating.StopwatchService${id}")
            )
        )
    }

    fun startTimer(context: Context, id: Int) {
        // Any running service for this id is stopped first, so the new start receives a fresh
        // TIME.
        stopTimer(context, id)
        val intent = Intent(
            context,
            Class.forName("de.selmerex.floatingstopwatch.service.floating.StopwatchService${id}")
        )
        // TIME holds the start moment as epoch milliseconds.
        intent.putExtra("TIME", System.currentTimeMillis())
        context.startService(intent)
    }
}
