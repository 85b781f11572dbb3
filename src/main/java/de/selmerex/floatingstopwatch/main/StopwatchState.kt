/*
 * Three serializable states: No, Started carrying a start time, and Stopped.
 */
package de.selmerex.floatingstopwatch.main

import java.io.Serializable

sealed class StopwatchState : Serializable {
    object No : StopwatchState()
    class Started(val startTime: Long = 0) : StopwatchState()
    object Stopped : StopwatchState()
}
