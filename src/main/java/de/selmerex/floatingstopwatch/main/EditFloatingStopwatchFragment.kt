/*
 * Shows and edits the saved settings of one stopwatch as a preference screen. newInstance puts the
 * stopwatch id into the fragment arguments, and the config for that id is loaded from
 * StopwatchStorage on first use and kept for the fragment's lifetime. onCreate copies each config
 * value into its widget and installs a change listener. Each listener writes the new value back
 * into that same config object, saves it through updateStopwatchPrefs, and sets the activity
 * result to OK. For configs that are not free, several listeners check the premium flag and,
 * without it, open the paywall and reject the change.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity
import android.graphics.Color
import android.os.Bundle
import android.widget.EditText

import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.changed_countdown_interval
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_name
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_pause_color
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_run_color
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_size
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_text_color
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage
import de.selmerex.floatingstopwatch.storage.StopwatchStorage
import de.selmerex.floatingstopwatch.util.countdown.TimePreference

class EditFloatingStopwatchFragment : PreferenceFragmentCompat() {

    companion object {
        private const val ID = "stopwatch_id"

        fun newInstance(id: Int): EditFloatingStopwatchFragment {
            val fragment = EditFloatingStopwatchFragment()
            val bundle = Bundle()
            bundle.putInt(ID, id)
            fragment.arguments = bundle
            return fragment
        }
    }

    /**
     * Both storages come from the application singleton, so this fragment and the rest of the app
     * share the same storage objects.
     */
    private val stopwatchStorage: StopwatchStorage by lazy {
        App.instance.stopwatchStorage
    }

    private val stopwatchId: Int by lazy {
        // Falls back to -1 only when there are no arguments at all; a bundle without the key gives
        // Bundle's default of 0.
        arguments?.getInt(ID) ?: -1
    }

    /**
     * Loaded once and then changed in place by every listener below, so each save writes the whole
     * object with all edits made so far.
     */
    private val stopwatchConfig: StopwatchConfig by lazy {
        stopwatchStorage.get(stopwatchId)
    }

    private val globalStorage: GlobalSettingsStorage by lazy {
        App.instance.globalSettingsStorage
    }

    /**
     * Evaluated at every change, not once, so premium bought through the paywall applies to the
     * next change without reopening the screen.
     */
    private fun hasPremium() =
        globalStorage.hasPremium()

    private fun openPayWall() {
        context?.let {
            startActivity(PayWallActivity.newIntent(it))
            // Called right after startActivity so that the custom animation applies to this
            // transition.
            activity?.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
        }
    }

    /**
     * Every accepted change is saved at once, and the result is set to OK each time so the caller
     * can tell that something was edited.
     */
    private fun updateStopwatchPrefs() {
        stopwatchStorage.save(stopwatchConfig)
        activity?.setResult(Activity.RESULT_OK)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.edit_floating_stopwatch, rootKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // PreferenceFragmentCompat calls onCreatePreferences from super.onCreate, so the
        // preferences below can be found only after this call.
        super.onCreate(savedInstanceState)

        val stopwatchName: EditTextPreference? = findPreference("stopwatch_name")
        val isCountDown: SwitchPreference? = findPreference("is_countdown")
        val vibrateCountDown: SwitchPreference? = findPreference("vibrate_countdown")
        val repeatCountDown: SwitchPreference? = findPreference("repeat_countdown")
        val countdownInterval: TimePreference? = findPreference("countdown_interval")
        val size: SeekBarPreference? = findPreference("stopwatch_size")
        val runColor: ColorPreference? = findPreference("run_color")
        val pauseColor: ColorPreference? = findPreference("pause_color")
        val textColor: ColorPreference? = findPreference("text_color")
        val showHours: SwitchPreference? = findPreference("show_hours")
        val digitalStyle: SwitchPreference? = findPreference("use_digital_style")
        val showMilliSeconds: SwitchPreference? = findPreference("show_milliseconds")

        stopwatchName?.title = stopwatchConfig.title
        // Runs each time the dialog binds its EditText. It fills the field from the config rather
        // than the stored preference value and puts the cursor at the end.
        stopwatchName?.setOnBindEditTextListener { editText: EditText ->
            editText.run {
                setText(stopwatchConfig.title)
                setSelection(length())
            }
        }
        // Returning false leaves the preference value unchanged. The title is set by hand because
        // the screen shows the name as the title.
        stopwatchName?.setOnPreferenceChangeListener { preference, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                preference.title = newValue as String
                stopwatchConfig.title = newValue
                updateStopwatchPrefs()
                Analytics.logEvent(changed_stopwatch_name)
                true
            } else {
                openPayWall()
                false
            }
        }

        isCountDown?.isChecked = stopwatchConfig.isCountDown
        isCountDown?.setOnPreferenceChangeListener { _, it ->
            FloatingStopwatchDelegate.stopTimer(requireContext(), stopwatchId)
            stopwatchConfig.isCountDown = it as Boolean
            vibrateCountDown?.isEnabled = stopwatchConfig.isCountDown
            repeatCountDown?.isEnabled = stopwatchConfig.isCountDown
            countdownInterval?.isEnabled = stopwatchConfig.isCountDown
            updateStopwatchPrefs()
            true
        }

        // DEFAULT_COUNTDOWN is used whenever the config has no interval, both for the widget value
        // and for the summary below.
        countdownInterval?.countdownInterval = stopwatchConfig.countdownInterval ?: DEFAULT_COUNTDOWN
        countdownInterval?.isEnabled = stopwatchConfig.isCountDown
        val h = TimePreference.getHour(stopwatchConfig.countdownInterval ?: DEFAULT_COUNTDOWN)
        val m = TimePreference.getMinute(stopwatchConfig.countdownInterval ?: DEFAULT_COUNTDOWN)
        val s = TimePreference.getSecond(stopwatchConfig.countdownInterval ?: DEFAULT_COUNTDOWN)
        // Shows the interval as zero-padded hours, minutes and seconds, e.g. 1 h 5 min 9 s gives
        // "01:05:09".
        countdownInterval?.summary = String.format("%02d:%02d:%02d", h, m, s)
        countdownInterval?.setOnPreferenceChangeListener { preference, newValue ->
            preference.summary = newValue as String
            stopwatchConfig.countdownInterval = newValue
            updateStopwatchPrefs()
            Analytics.logEvent(changed_countdown_interval)
            true
        }

        vibrateCountDown?.isEnabled = stopwatchConfig.isCountDown
        vibrateCountDown?.isChecked = stopwatchConfig.vibrateCountDown
        // The premium marker appears only for non-free configs without premium. It is set once
        // here, so it stays after a purchase until the screen is rebuilt.
        if (!stopwatchConfig.isFree && !hasPremium()) {
            vibrateCountDown?.setIcon(R.drawable.ic_premium)
        }
        vibrateCountDown?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.vibrateCountDown = newValue as Boolean
                updateStopwatchPrefs()
                true
            } else {
                openPayWall()
                false
            }
        }

        repeatCountDown?.isEnabled = stopwatchConfig.isCountDown
        repeatCountDown?.isChecked = stopwatchConfig.repeatCountDown
        if (!stopwatchConfig.isFree && !hasPremium()) {
            repeatCountDown?.setIcon(R.drawable.ic_premium)
        }
        repeatCountDown?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.repeatCountDown = newValue as Boolean
                updateStopwatchPrefs()
                true
            } else {
                openPayWall()
                false
            }
        }

        size?.value = stopwatchConfig.size
        if (!stopwatchConfig.isFree && !hasPremium()) {
            size?.setIcon(R.drawable.ic_premium)
        }
        // newValue is cast to Int because SeekBarPreference reports its value as an Int.
        size?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.size = newValue as Int
                updateStopwatchPrefs()
                Analytics.logEvent(changed_stopwatch_size)
                true
            } else {
                openPayWall()
                false
            }
        }

        runColor?.setColor(stopwatchConfig.runColor)
        // Passed as a lambda so the check runs whenever ColorPreference invokes it, not once at
        // setup. This listener itself accepts every color.
        runColor?.premiumProvider = { stopwatchConfig.isFree || hasPremium() }
        if (!stopwatchConfig.isFree && !hasPremium()) {
            runColor?.setIcon(R.drawable.ic_premium)
        }
        runColor?.setOnPreferenceChangeListener { _, newValue ->
            val color = newValue as Int
            // runColor needs no safe call here: the listener is installed only through the safe
            // call on this non-null local val.
            runColor.setColor(color)
            stopwatchConfig.runColor = color
            updateStopwatchPrefs()
            Analytics.logEvent(changed_stopwatch_run_color)
            true
        }

        pauseColor?.setColor(stopwatchConfig.pauseColor)
        pauseColor?.premiumProvider = { stopwatchConfig.isFree || hasPremium() }
        if (!stopwatchConfig.isFree && !hasPremium()) {
            pauseColor?.setIcon(R.drawable.ic_premium)
        }
        pauseColor?.setOnPreferenceChangeListener { _, newValue ->
            val color = newValue as Int
            pauseColor.setColor(color)
            stopwatchConfig.pauseColor = color
            updateStopwatchPrefs()
            Analytics.logEvent(changed_stopwatch_pause_color)
            true
        }

        // A config without a text color shows white. The config field stays null until the user
        // picks a color.
        textColor?.setColor(stopwatchConfig.textColor ?: Color.WHITE)
        textColor?.premiumProvider = { stopwatchConfig.isFree || hasPremium() }
        if (!stopwatchConfig.isFree && !hasPremium()) {
            textColor?.setIcon(R.drawable.ic_premium)
        }
        textColor?.setOnPreferenceChangeListener { _, newValue ->
            val color = newValue as Int
            textColor.setColor(color)
            stopwatchConfig.textColor = color
            updateStopwatchPrefs()
            Analytics.logEvent(changed_stopwatch_text_color)
            true
        }

        // Switches without a premium check stay editable in the UI. Their listeners reject the
        // change, so the switch keeps its old state.
        showHours?.isChecked = stopwatchConfig.showHours
        if (!stopwatchConfig.isFree && !hasPremium()) {
            showHours?.setIcon(R.drawable.ic_premium)
        }
        showHours?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.showHours = newValue as Boolean
                updateStopwatchPrefs()
                true
            } else {
                openPayWall()
                false
            }
        }

        showMilliSeconds?.isChecked = stopwatchConfig.showMilliseconds
        if (!stopwatchConfig.isFree && !hasPremium()) {
            showMilliSeconds?.setIcon(R.drawable.ic_premium)
        }
        showMilliSeconds?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.showMilliseconds = newValue as Boolean
                updateStopwatchPrefs()
                true
            } else {
                openPayWall()
                false
            }
        }

        // The preference key and the config field use different names. This listener writes the
        // config's useDigitStyle field.
        digitalStyle?.isChecked = stopwatchConfig.useDigitStyle
        if (!stopwatchConfig.isFree && !hasPremium()) {
            digitalStyle?.setIcon(R.drawable.ic_premium)
        }
        digitalStyle?.setOnPreferenceChangeListener { _, newValue ->
            if (stopwatchConfig.isFree || hasPremium()) {
                stopwatchConfig.useDigitStyle = newValue as Boolean
                updateStopwatchPrefs()
                true
            } else {
                openPayWall()
                false
            }
        }
    }
}
