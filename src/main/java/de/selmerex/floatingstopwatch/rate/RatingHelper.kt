/*
 * Decides when to prompt for a rating, using counters kept in global settings storage. `with` must
 * run first to attach storage; until then every call does nothing and the prompt check returns
 * false.
 */
package de.selmerex.floatingstopwatch.rate

import android.content.Context

import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage

import java.util.concurrent.TimeUnit

object RatingHelper {

    private var storage: GlobalSettingsStorage? = null
    private const val REQUIRED_TIMERS_USAGE = 5
    private const val REQUIRED_PERIOD = 10
    private var context: Context? = null

    fun with(context: Context): RatingHelper {
        this.context = context
        storage = App.getInstance().globalSettingsStorage
        return this
    }

    fun shouldShowRatePrompt(): Boolean {
        storage?.let {
            if (it.hasRated()) return false
            // The user must have enabled timers more than five times, so six or more.
            var settingsUsedEnough = it.getEnabledTimersTimes() > REQUIRED_TIMERS_USAGE
            if (!settingsUsedEnough) {
                return false
            }
            // toDays truncates, so 10 days 23 hours counts as 10 and fails; 11 whole days since
            // the last prompt passes.
            return settingsUsedEnough && TimeUnit.MILLISECONDS.toDays(
                (System.currentTimeMillis() - it.lastRateUsTime)) > REQUIRED_PERIOD
        }

        return false
    }

    /**
     * Called when the prompt is displayed, so the next prompt waits another full period.
     */
    fun showedPrompt() {
        storage?.resetRateUs()
        storage?.lastRateUsTime = System.currentTimeMillis()
    }

    fun rated() {
        storage?.setRated()
    }

    fun enabledTimer() {
        storage?.incEnabledTimers()
    }
}
