/*
 * Shows an alert dialog with three number pickers for hours, minutes and seconds. show inflates
 * the picker layout, bounds each picker and sets its start value, then OK reads the three current
 * picker values and passes them to the listener, while cancel closes without calling it. show
 * needs a non-null context, because the builder demands one.
 */
package de.selmerex.floatingstopwatch.util.countdown

import android.content.Context
import android.view.LayoutInflater
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.databinding.TimePickerWidgetBinding

/**
 * Picks a countdown interval as hours, minutes and seconds, seeded with the given values; OK hands
 * the picked three to the listener.
 */
class CountdownPickerDialog(
    private val context: Context?,
    private val listener: (hours: Int, minutes: Int, seconds: Int) -> Unit,
    private val hour: Int,
    private val minute: Int,
    private val second: Int
) {

    fun show(): AlertDialog {
        val binding = TimePickerWidgetBinding.inflate(LayoutInflater.from(context))
        binding.hour.seed(hour, 23)
        binding.minute.seed(minute, 59)
        binding.seconds.seed(second, 59)
        return AlertDialog.Builder(requireNotNull(context))
            .setView(binding.root)
            .setPositiveButton(R.string.ok) { _, _ ->
                listener(binding.hour.value, binding.minute.value, binding.seconds.value)
            }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }

    /**
     * Range is set before value because NumberPicker clamps value into the current range. With the
     * default maxValue of 0, seeding 45 minutes first would be clamped to 0.
     */
    private fun NumberPicker.seed(value: Int, max: Int) {
        minValue = 0
        maxValue = max
        this.value = value
    }
}
