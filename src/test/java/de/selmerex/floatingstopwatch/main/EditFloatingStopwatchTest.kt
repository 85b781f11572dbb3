/*
 * Robolectric tests of the floating stopwatch editor. Each test opens EditStopwatchActivity for a
 * stored stopwatch id and reaches its preferences through the fragment in R.id.container. It
 * drives them by click or by callChangeListener, then reads the result back from
 * app().stopwatchStorage rather than from the screen. The tests cover the countdown and colour
 * dialogs, the paywall on the stopwatch with id 2 with and without premium, the banner, and the
 * analytics events recorded by ShadowFirebaseAnalytics.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.NumberPicker
import androidx.appcompat.app.AlertDialog
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.AdView
import com.rarepebble.colorpicker.ColorPickerView
import com.rarepebble.colorpicker.ForegroundImageView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.ShadowFirebaseAnalytics
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.nextStartedActivity
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.row
import de.selmerex.floatingstopwatch.service.floating.StopwatchService1
import de.selmerex.floatingstopwatch.text
import de.selmerex.floatingstopwatch.util.countdown.TimePreference
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditFloatingStopwatchTest {

    /**
     * A getter rather than a stored value, so every read goes to the current test's App instance.
     */
    private val storage get() = app().stopwatchStorage

    private fun openEditor(id: Int): EditStopwatchActivity {
        val intent = EditStopwatchActivity.newIntent(app(), id, EditStopwatchActivity.Mode.FLOATING)
        // Idling after setup lets posted work and layout finish before preferences are looked up.
        return Robolectric.buildActivity(EditStopwatchActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun EditStopwatchActivity.fragment() =
        supportFragmentManager.findFragmentById(R.id.container) as EditFloatingStopwatchFragment

    /**
     * The non-null assertion makes a missing key fail at the lookup rather than at a later call.
     */
    private fun <T : Preference> EditStopwatchActivity.pref(key: String): T = fragment().findPreference(key)!!

    /**
     * Cast to AlertDialog; tests call it right after the click that opens a dialog, so an older
     * dialog is not returned.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun tappingARowOpensTheEditorWithTheStoredValuesAndUpGoesBack() {
        // Countdown and hours are stored before the list loads, so the editor has to show these
        // stored values rather than defaults.
        storage.save(storage.get(1).apply { title = "Tea"; isCountDown = true; showHours = true })
        val main = launchMain()
        main.findViewById<RecyclerView>(R.id.stopwatchList).row(0).performClick()
        // The row click starts the editor for a result. Robolectric does not launch it, so the
        // editor is built by hand from that same intent.
        val intent = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(EditStopwatchActivity::class.java.name, intent.component!!.className)

        val editor = Robolectric.buildActivity(EditStopwatchActivity::class.java, intent).setup().get()
        idle()
        assertEquals("Tea", editor.pref<EditTextPreference>("stopwatch_name").title)
        assertTrue(editor.pref<SwitchPreference>("is_countdown").isChecked)
        assertTrue(editor.pref<SwitchPreference>("show_hours").isChecked)
        assertTrue(editor.pref<Preference>("countdown_interval").isEnabled)
        // The test never sets an interval, so "00:10:00" is the summary expected for the interval
        // stopwatch 1 already holds.
        assertEquals("00:10:00", editor.pref<Preference>("countdown_interval").summary)
        assertTrue("opened_edit_screen" in ShadowFirebaseAnalytics.names())

        // Up arrives as the android.R.id.home menu item and has to finish the editor.
        shadowOf(editor).clickMenuItem(android.R.id.home)
        assertTrue(editor.isFinishing)
    }

    @Test
    fun changesAreSavedAtOnceAndShowInTheListOnReturn() {
        val main = launchMain()
        main.findViewById<RecyclerView>(R.id.stopwatchList).row(0).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(EditStopwatchActivity::class.java, request.intent).setup().get()

        // callChangeListener runs the preference's change check without the UI; true means the
        // value was accepted.
        assertTrue(editor.pref<EditTextPreference>("stopwatch_name").callChangeListener("Tea"))
        editor.pref<SwitchPreference>("show_hours").performClick()
        editor.pref<SwitchPreference>("use_digital_style").performClick()
        editor.pref<SwitchPreference>("show_milliseconds").performClick()
        assertTrue(editor.pref<SeekBarPreference>("stopwatch_size").callChangeListener(50))
        val saved = storage.get(1)
        assertEquals("Tea", saved.title)
        assertTrue(saved.showHours)
        assertTrue(saved.useDigitStyle)
        assertFalse(saved.showMilliseconds)
        assertEquals(50, saved.size)
        // An accepted change leaves RESULT_OK as the result, which the main screen receives below.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertTrue(ShadowFirebaseAnalytics.names().containsAll(listOf("changed_stopwatch_name", "changed_stopwatch_size")))

        // Handing that result back to the main activity has to make its first row show the new
        // title.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null)
        idle()
        assertEquals("Tea", main.findViewById<RecyclerView>(R.id.stopwatchList).row(0).text(R.id.stopwatchName))
    }

    @Test
    fun countdownModeStopsTheTimerAndEnablesItsSettings() {
        val editor = openEditor(1)
        // Countdown-only settings stay disabled while countdown is off.
        assertFalse(editor.pref<Preference>("vibrate_countdown").isEnabled)
        editor.pref<SwitchPreference>("is_countdown").performClick()
        assertTrue(storage.get(1).isCountDown)
        // Turning countdown on also stops StopwatchService1, the service belonging to stopwatch 1.
        assertEquals(StopwatchService1::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
        for (key in listOf("vibrate_countdown", "repeat_countdown", "countdown_interval")) {
            assertTrue(key, editor.pref<Preference>(key).isEnabled)
        }
        editor.pref<SwitchPreference>("vibrate_countdown").performClick()
        editor.pref<SwitchPreference>("repeat_countdown").performClick()
        assertTrue(storage.get(1).vibrateCountDown)
        assertTrue(storage.get(1).repeatCountDown)
    }

    @Test
    fun intervalIsPickedSeededFromTheStoredOne() {
        // Intervals are stored as unpadded "h:m:s" strings, so "1:2:3" should seed the pickers
        // with 1, 2 and 3.
        storage.save(storage.get(1).apply { isCountDown = true; countdownInterval = "1:2:3" })
        val editor = openEditor(1)
        val interval = editor.pref<TimePreference>("countdown_interval")
        interval.performClick()
        var dialog = latestDialog()
        // picker reads the dialog variable each time it is called, so after dialog is reassigned
        // below it looks into the new dialog.
        fun picker(id: Int) = dialog.findViewById<NumberPicker>(id)!!
        assertEquals(listOf(1, 2, 3), listOf(R.id.hour, R.id.minute, R.id.seconds).map { picker(it).value })

        picker(R.id.minute).value = 30
        picker(R.id.seconds).value = 0
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        // Hour 1 kept, minutes set to 30 and seconds to 0, so storage and summary both read
        // "1:30:0".
        assertEquals("1:30:0", storage.get(1).countdownInterval)
        assertEquals("1:30:0", interval.summary)

        interval.performClick()
        dialog = latestDialog()
        // Reopening seeds from the saved value, so the minute picker now starts at 30.
        assertEquals(30, picker(R.id.minute).value)
    }

    @Test
    fun colourIsPickedWithOkAndKeptWithCancel() {
        val editor = openEditor(1)
        val runColor = editor.pref<ColorPreference>("run_color")
        val old = storage.get(1).runColor
        runColor.performClick()
        var dialog = latestDialog()
        // Cancel has to leave the stored run colour unchanged.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertEquals(old, storage.get(1).runColor)

        runColor.performClick()
        idle()
        dialog = latestDialog()
        // The hue and saturation view sits two levels below the ColorPickerView, whose color
        // follows the touch.
        val picker = dialog.findViewById<View>(R.id.hueSatView)!!.parent.parent as ColorPickerView
        val hueSat = dialog.findViewById<View>(R.id.hueSatView)!!
        val time = SystemClock.uptimeMillis()
        // One ACTION_DOWN a third of the way across, near the top edge, is enough to move the
        // picked colour away from the old one.
        hueSat.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, hueSat.width / 3f, 1f, 0))
        val picked = picker.color
        assertNotEquals(old, picked)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(picked, storage.get(1).runColor)
        val swatch = editor.fragment().listView.findViewById<ForegroundImageView>(R.id.colorView)
        // The preference row's swatch shows the picked colour as a ColorDrawable foreground.
        assertEquals(picked, (swatch.foreground as ColorDrawable).color)
        assertTrue("changed_stopwatch_run_color" in ShadowFirebaseAnalytics.names())
    }

    @Test
    fun lockedStopwatchRefusesItsPremiumSettingsWithoutPremium() {
        // The whole stored config of stopwatch 2 is kept, to prove at the end that no refused
        // change reached storage.
        val before = storage.get(2)
        val editor = openEditor(2)
        // Without premium the run colour row carries an icon. With premium, show_hours has none,
        // as the next test checks.
        assertNotNull(editor.pref<Preference>("run_color").icon)
        for ((key, value) in listOf("stopwatch_name" to "Tea", "vibrate_countdown" to true, "repeat_countdown" to true,
                "stopwatch_size" to 70, "show_hours" to true, "show_milliseconds" to false, "use_digital_style" to true)) {
            // Each of these settings refuses the change and starts PayWallActivity.
            // nextStartedActivity removes one intent per call, so each refusal must start its own
            // paywall.
            assertFalse(key, editor.pref<Preference>(key).callChangeListener(value))
            assertEquals(PayWallActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        }
        assertEquals(before, storage.get(2))

        editor.pref<ColorPreference>("pause_color").performClick()
        assertEquals(PayWallActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // The colour dialog must not open; no dialog at all also counts as not showing.
        assertFalse(ShadowDialog.getLatestDialog()?.isShowing ?: false)

        // Countdown mode is not held back on this stopwatch and saves even without premium.
        editor.pref<SwitchPreference>("is_countdown").performClick()
        assertTrue(storage.get(2).isCountDown)
    }

    @Test
    fun lockedStopwatchEditsWithPremium() {
        // Premium is set before the editor opens, so the editor sees it from creation.
        app().globalSettingsStorage.setHasPremium(true)
        val editor = openEditor(2)
        assertNull(editor.pref<Preference>("show_hours").icon)
        assertTrue(editor.pref<Preference>("stopwatch_size").callChangeListener(70))
        assertEquals(70, storage.get(2).size)
        editor.pref<ColorPreference>("text_color").performClick()
        assertTrue(latestDialog().isShowing)
        // null means no paywall activity was started.
        assertNull(nextStartedActivity())
    }

    @Test
    fun bannerIsRequestedOnlyWithoutPremiumAndHidesWhenPremiumComes() {
        val editor = openEditor(1)
        val banner = editor.findViewById<AdView>(R.id.adBanner)
        assertEquals(View.VISIBLE, banner.visibility)
        app().globalSettingsStorage.setHasPremium(true)
        // Setting premium hides the open editor's banner at once, and a newly opened editor starts
        // with it hidden.
        assertEquals(View.INVISIBLE, banner.visibility)
        assertEquals(View.INVISIBLE, openEditor(1).findViewById<AdView>(R.id.adBanner).visibility)
    }

    @Test
    fun intervalsAreReadAsHoursMinutesAndSeconds() {
        // Each part is read from its place in the colon-separated string, and single digits such
        // as "5" are accepted.
        assertEquals(listOf(12, 5, 59), "12:5:59".let {
            listOf(TimePreference.getHour(it), TimePreference.getMinute(it), TimePreference.getSecond(it))
        })
        assertEquals(0, TimePreference.getHour("0:10:0"))
        assertEquals(10, TimePreference.getMinute("0:10:0"))
    }
}
