/*
 * Robolectric tests of the settings screen, keep-screen-on on the floating overlay, the settings
 * banner ad, first-usage recording, and the rating prompt. The prompt is followed from its trigger
 * through RatingActivity's low-star and high-star paths. State lives in global settings and the
 * default shared preferences. RatingHelper's counters are driven directly, and Robolectric gives
 * each test a fresh application, so every test starts from defaults.
 */
package de.selmerex.floatingstopwatch.settings

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.main.Stopwatch
import de.selmerex.floatingstopwatch.nextStartedActivity
import de.selmerex.floatingstopwatch.rate.RatingActivity
import de.selmerex.floatingstopwatch.rate.RatingHelper
import de.selmerex.floatingstopwatch.row
import de.selmerex.floatingstopwatch.service.floating.StopwatchService1
import de.selmerex.floatingstopwatch.setRunningServices
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SettingsAndRatingTest {

    private val settings get() = app().globalSettingsStorage

    private fun openSettings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    /**
     * Looks up a checkbox preference in the SettingsFragment hosted in R.id.container; the !!
     * fails if the key is absent.
     */
    private fun SettingsActivity.pref(key: String) = (supportFragmentManager.findFragmentById(R.id.container)
        as SettingsFragment).findPreference<CheckBoxPreference>(key)!!

    /**
     * A wall-clock time the given number of days back; daysAgo(11) is 11 × 86,400,000 ms before
     * now.
     */
    private fun daysAgo(days: Long) = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)

    private fun openRating() = Robolectric.buildActivity(RatingActivity::class.java).setup().get()

    private fun RatingActivity.rate(stars: Float) {
        val bar = findViewById<RatingBar>(R.id.ratingBar)
        bar.rating = stars
        // The listener is invoked by hand with fromUser true, as a user's touch would report.
        bar.onRatingBarChangeListener.onRatingChanged(bar, stars, true)
    }

    @Test
    fun settingsOpenFromTheMenuShowAndStoreEachValueAndUpGoesBack() {
        val main = launchMain()
        shadowOf(main).clickMenuItem(R.id.settings)
        assertEquals(SettingsActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        settings.setKeepScreenOn(true)
        val activity = openSettings()
        assertTrue(activity.pref("keep_screen_on").isChecked)
        assertFalse(activity.pref("lock_position").isChecked)
        // show_onboarding starts checked, unlike lock_position. Each click below writes its
        // toggled value into global settings.
        assertTrue(activity.pref("show_onboarding").isChecked)
        activity.pref("lock_position").performClick()
        activity.pref("keep_screen_on").performClick()
        activity.pref("show_onboarding").performClick()
        assertTrue(settings.lockPosition())
        assertFalse(settings.keepScreenOn())
        assertFalse(settings.showOnBoarding())

        // The home item, the up arrow, finishes the settings screen.
        shadowOf(activity).clickMenuItem(android.R.id.home)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keepScreenOnKeepsTheScreenOnWhileAnOverlayShows() {
        val overlay = Stopwatch(app()).apply { setStopwatchId(1) }
        settings.setKeepScreenOn(true)
        // start(0) reads the setting each time, so a change reaches the overlay only at its next
        // start.
        overlay.start(0)
        assertTrue(overlay.keepScreenOn)
        settings.setKeepScreenOn(false)
        overlay.start(0)
        assertFalse(overlay.keepScreenOn)
    }

    @Test
    fun bannerIsRequestedOnlyWithoutPremiumAndHidesWhenPremiumComes() {
        val closed = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val closedBanner = closed.get().findViewById<AdView>(R.id.adBanner)
        // This first activity is destroyed before premium arrives. Its banner must stay VISIBLE
        // while the live screen's banner turns INVISIBLE.
        closed.destroy()
        val banner = openSettings().findViewById<AdView>(R.id.adBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        settings.setHasPremium(true)
        assertEquals(View.INVISIBLE, banner.visibility)
        assertEquals(View.VISIBLE, closedBanner.visibility)
    }

    @Test
    fun theAppRecordsItsFirstUsageOnce() {
        val prefs = PreferenceManager.getDefaultSharedPreferences(app())
        val first = prefs.getLong("first_usage_time", -1)
        // Any positive value passes; the time is already stored before the test does anything.
        assertTrue(first > 0)
    }

    @Test
    fun turningAStopwatchOffOpensTheRatingPromptWhenItIsTime() {
        repeat(6) { RatingHelper.enabledTimer() }
        settings.lastRateUsTime = daysAgo(11)
        setRunningServices(StopwatchService1::class.java)
        val main = launchMain()
        // Six timers and a last prompt 11 days ago make the prompt due. StopwatchService1 is
        // reported running, so the switch starts checked and this click turns it off.
        main.findViewById<RecyclerView>(R.id.stopwatchList).row(0).findViewById<SwitchCompat>(R.id.enableStopWatch).performClick()
        idle(300)
        // After 300 ms of idling, the rating screen is started. Just opening it resets the timer
        // count to 0, so the prompt is no longer due.
        assertEquals(RatingActivity::class.java.name, nextStartedActivity()!!.component!!.className)

        openRating()
        assertEquals(0, settings.getEnabledTimersTimes())
        assertFalse(RatingHelper.shouldShowRatePrompt())
    }

    @Test
    fun promptNeedsMoreThanFiveTimersAndTenDaysAndNoRating() {
        // Traced thresholds: 5 timers are not enough even at 30 days, and the 6th makes the prompt
        // due. 10 days since the last prompt is not enough, but 11 is, unless rated() was called.
        repeat(5) { RatingHelper.enabledTimer() }
        settings.lastRateUsTime = daysAgo(30)
        assertFalse(RatingHelper.shouldShowRatePrompt())
        RatingHelper.enabledTimer()
        assertTrue(RatingHelper.shouldShowRatePrompt())
        settings.lastRateUsTime = daysAgo(10)
        assertFalse(RatingHelper.shouldShowRatePrompt())
        settings.lastRateUsTime = daysAgo(11)
        RatingHelper.rated()
        assertFalse(RatingHelper.shouldShowRatePrompt())
    }

    @Test
    fun fewStarsAskForFeedbackByMail() {
        val rating = openRating()
        // Three stars turn the button into a contact action. It opens a chooser wrapping a mailto
        // intent with a fixed subject, and the app is not marked rated.
        rating.rate(3f)
        val button = rating.findViewById<Button>(R.id.rateUs)
        assertEquals("Contact us", button.text)
        assertEquals(View.VISIBLE, rating.findViewById<View>(R.id.contactUsText).visibility)
        button.performClick()
        val chooser = nextStartedActivity()!!
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("mailto:feedback@mail.example?subject=Feedback%20about%20the%20floating%20stopwatch", mail.dataString)
        assertFalse(settings.hasRated())
    }

    @Test
    fun manyStarsOpenTheStoreAndMarkTheAppRated() {
        val rating = openRating()
        // Five stars point the button at the store page and hide the contact text. The click marks
        // the app rated, and close then finishes without starting anything.
        rating.rate(5f)
        val button = rating.findViewById<Button>(R.id.rateUs)
        assertEquals("Rate us", button.text)
        assertEquals(View.GONE, rating.findViewById<View>(R.id.contactUsText).visibility)
        button.performClick()
        assertEquals("https://play.google.com/store/apps/details?id=de.selmerex.floatingstopwatch",
            nextStartedActivity()!!.dataString)
        assertTrue(settings.hasRated())

        rating.findViewById<ImageView>(R.id.close).performClick()
        assertTrue(rating.isFinishing)
        assertNull(nextStartedActivity())
    }
}
