/*
 * A settings entry that stores a countdown length as an "h:m:s" string and edits it through a
 * picker dialog. On a click, the companion helpers parse the current hours, minutes and seconds to
 * seed the dialog. A pick then rewrites countdownInterval and passes the same string to the change
 * listener.
 */
package de.selmerex.floatingstopwatch.util.countdown

import android.content.Context
import android.util.AttributeSet
import androidx.preference.Preference
import de.selmerex.floatingstopwatch.main.DEFAULT_COUNTDOWN

class TimePreference(context: Context?, attrs: AttributeSet?) : Preference(context, attrs) {

    // Stored as "hours:minutes:seconds"
    var countdownInterval = DEFAULT_COUNTDOWN

    init {
        // The picker opens seeded from countdownInterval, and picked values go to the change
        // listener as "h:m:s" and become the new countdownInterval.
        setOnPreferenceClickListener {
            CountdownPickerDialog(
                context, { hours, minutes, seconds ->
                    countdownInterval = "$hours:$minutes:$seconds"
                    onPreferenceChangeListener.onPreferenceChange(
                        this@TimePreference,
                        "$hours:$minutes:$seconds"
                    )
                }, getHour(countdownInterval), getMinute(countdownInterval),
                getSecond(countdownInterval)
            ).show()
            // Returning true marks the click as handled.
            true
        }
    }

    companion object {
        @JvmStatic
        fun getHour(time: String): Int {
            // Splits on ':' and reads by position, so "1:5:30" gives 1 here, 5 from getMinute and
            // 30 from getSecond; a missing part or a non-numeric part throws.
            val pieces = time.split(":".toRegex()).toTypedArray()
            return pieces[0].toInt()
        }

        @JvmStatic
        fun getMinute(time: String): Int {
            val pieces = time.split(":".toRegex()).toTypedArray()
            return pieces[1].toInt()
        }

        @JvmStatic
        fun getSecond(time: String): Int {
            val pieces = time.split(":".toRegex()).toTypedArray()
            return pieces[2].toInt()
        }
    }
}
