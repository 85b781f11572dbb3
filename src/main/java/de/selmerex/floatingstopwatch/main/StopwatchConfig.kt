/*
 * Holds one floating stopwatch's settings and is Serializable so it can be passed whole, with the
 * countdown flags and state defaulting when omitted.
 */
package de.selmerex.floatingstopwatch.main

import java.io.Serializable

data class StopwatchConfig(
    val id: Int,
    var title: String,
    var enabled: Boolean,
    var runColor: Int,
    var pauseColor: Int,
    var textColor: Int?,
    var size: Int,
    var showMilliseconds: Boolean,
    var showHours: Boolean,
    var useDigitStyle: Boolean,
    var xPosition: Int,
    var yPosition: Int,
    var countdownInterval: String?,
    var isCountDown: Boolean = false,
    var vibrateCountDown: Boolean = false,
    var repeatCountDown: Boolean = false,
    var state: StopwatchState = StopwatchState.No
) : Serializable {

    /**
     * Only the config with id 1 counts as free.
     */
    val isFree: Boolean get() = id == 1
}

const val DEFAULT_COUNTDOWN = "0:10:0"
