package de.selmerex.floatingstopwatch.util

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Tells a single click from a double click: a second click within DOUBLE_CLICK_TIME makes a double
 * click, and a single click is reported only once that time has passed without a second one.
 */
abstract class DoubleClickListener : View.OnClickListener {

    private val handler = Handler(Looper.getMainLooper())
    private var pendingSingleClick: Runnable? = null

    abstract fun onSingleClick(v: View)

    abstract fun onDoubleClick(v: View)

    /**
     * A pending single click means one click is waiting. A second click before it runs cancels it
     * and reports a double click instead, so a double click never also reports a single one.
     */
    override fun onClick(v: View) {
        val pending = pendingSingleClick
        if (pending != null) {
            handler.removeCallbacks(pending)
            pendingSingleClick = null
            onDoubleClick(v)
        } else {
            val single = Runnable {
                // Cleared before reporting, so the next click starts a new wait instead of
                // counting as a double click.
                pendingSingleClick = null
                onSingleClick(v)
            }
            pendingSingleClick = single
            handler.postDelayed(single, DOUBLE_CLICK_TIME)
        }
    }

    companion object {
        const val DOUBLE_CLICK_TIME = 300L
    }
}
