/*
 * Shows an editing screen for one stored stopwatch and writes every accepted change straight back
 * to stopwatch storage. newInstance puts the stopwatch id into the fragment arguments, and the id,
 * the config and both storages are resolved lazily on first use. In onCreate each preference is
 * filled from the config and given a change listener. Most listeners reject the change and open
 * the pay wall unless the stopwatch is free or premium is owned. Accepted changes mutate the one
 * shared config object, save it and set the activity result to OK.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity.RESULT_OK
import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.EditTextPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SeekBarPreference
import androidx.preference.SwitchPreference

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_name
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_pause_color
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_run_color
import de.selmerex.floatingstopwatch.analytics.changed_stopwatch_size
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage
import de.selmerex.floatingstopwatch.storage.StopwatchStorage

class EditStopwatchFragment : PreferenceFragmentCompat() {

  companion object {
    private const val ID = "stopwatch_id"

    /**
     * Keeping the id in the arguments bundle lets the framework restore it when it recreates the
     * fragment.
     */
    fun newInstance(id: Int): EditStopwatchFragment {
      val fragment = EditStopwatchFragment().apply {
        val bundle = Bundle()
        bundle.putInt(ID, id)
        arguments = bundle
      }

      return fragment
    }
  }

  private val stopwatchStorage: StopwatchStorage by lazy {
    App.getInstance().stopwatchStorage
  }

  private val stopwatchId: Int by lazy {
    // Gives -1 only when there are no arguments at all. If the bundle exists but lacks the key,
    // getInt returns 0.
    arguments?.getInt(ID) ?: -1
  }

  /**
   * Loaded once and then mutated in place by every listener, so each save writes all edits made so
   * far.
   */
  private val stopwatchConfig: StopwatchConfig by lazy {
    stopwatchStorage.get(stopwatchId)
  }

  private val globalStorage: GlobalSettingsStorage by lazy {
    App.getInstance().globalSettingsStorage
  }

  private fun hasPremium(): Boolean {
    return globalStorage.hasPremium()
  }

  private fun openPayWall() {
    // Does nothing when the fragment is detached and has no context.
    context?.let {
      startActivity(PayWallActivity.newIntent(it))
      activity
          ?.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
    }
  }

  private fun updateStopwatchPrefs() {
    // Saves the whole config, not just the changed field. RESULT_OK then tells the calling
    // activity that something was edited.
    stopwatchStorage.save(stopwatchConfig)
    activity?.setResult(RESULT_OK)
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // The lookups work here because super.onCreate has already run onCreatePreferences and
    // inflated the XML. Each result is nullable, so every later use is null-safe.
    val namePreference: EditTextPreference? = findPreference("stopwatch_name")
    val enableStopwatchPreference: CheckBoxPreference? = findPreference("enable_stopwatch")
    val sizePreference: SeekBarPreference? = findPreference("stopwatch_size")
    val runColorPreference: ColorPreference? = findPreference("run_color")
    val pauseColorPreference: ColorPreference? = findPreference("pause_color")
    val millisecondsPreference: SwitchPreference? = findPreference("show_milliseconds")
    val hoursPreference: SwitchPreference? = findPreference("show_hours")
    val digitStylePreference: SwitchPreference? = findPreference("use_digital_style")

    namePreference?.title = stopwatchConfig.title

    // When the edit dialog opens, its text field gets the stored title with the cursor at the end.
    namePreference?.setOnBindEditTextListener {
      it.setText(stopwatchConfig.title)
      it.setSelection(it.length())
    }

    // Returning false keeps the old value on screen. Returning true accepts it. The gate lets a
    // change through when the stopwatch is free or premium is owned.
    namePreference
        ?.setOnPreferenceChangeListener { preference: Preference, newValue: Any ->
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

    enableStopwatchPreference?.isChecked = stopwatchConfig.enabled
    enableStopwatchPreference
        ?.setOnPreferenceChangeListener { _: Preference, newValue: Any ->
          if (stopwatchConfig.isFree || hasPremium()) {
            stopwatchConfig.enabled = newValue as Boolean
            updateStopwatchPrefs()
            true
          } else {
            openPayWall()
            false
          }
        }

    // Seeds the seek bar from the stored size. The listener receives the new value as an Int.
    sizePreference?.value = stopwatchConfig.size
    sizePreference
        ?.setOnPreferenceChangeListener { _: Preference, newValue: Any ->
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

    runColorPreference?.setColor(stopwatchConfig.runColor)
    // Hands the same free-or-premium check to the color preference as a provider. Its change
    // listener below then applies the color without checking again.
    runColorPreference?.premiumProvider = {
      stopwatchConfig.isFree || hasPremium()
    }
    runColorPreference
        ?.setOnPreferenceChangeListener { _: Preference, color: Any ->
          runColorPreference.setColor(color as Int)
          // The swatch was updated first so it shows the new color, and then the config is updated
          // and saved.
          stopwatchConfig.runColor = color
          updateStopwatchPrefs()

          Analytics.logEvent(changed_stopwatch_run_color)
          true
        }

    // Works the same way as the run color, but for the paused state.
    pauseColorPreference?.setColor(stopwatchConfig.pauseColor)
    pauseColorPreference?.premiumProvider = {
      stopwatchConfig.isFree || hasPremium()
    }
    pauseColorPreference
        ?.setOnPreferenceChangeListener { _: Preference, color: Any ->
          pauseColorPreference.setColor(color as Int)
          stopwatchConfig.pauseColor = color
          updateStopwatchPrefs()

          Analytics.logEvent(changed_stopwatch_pause_color)

          true
        }

    // Like the other toggles, the switch starts from the stored flag and flips it only when the
    // gate passes.
    millisecondsPreference?.isChecked = stopwatchConfig.showMilliseconds
    millisecondsPreference
        ?.setOnPreferenceChangeListener { _: Preference, newValue: Any ->
          if (stopwatchConfig.isFree || hasPremium()) {
            stopwatchConfig.showMilliseconds = newValue as Boolean
            updateStopwatchPrefs()
            true
          } else {
            openPayWall()
            false
          }

        }

    hoursPreference?.isChecked = stopwatchConfig.showHours
    hoursPreference
        ?.setOnPreferenceChangeListener { _: Preference, newValue: Any ->
          if (stopwatchConfig.isFree || hasPremium()) {
            stopwatchConfig.showHours = newValue as Boolean
            updateStopwatchPrefs()
            true
          } else {
            openPayWall()
            false
          }

        }

    digitStylePreference?.isChecked = stopwatchConfig.useDigitStyle
    digitStylePreference
        ?.setOnPreferenceChangeListener { _: Preference, newValue: Any ->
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

  /**
   * Inflates the preference hierarchy that onCreate later looks up by key. rootKey selects a
   * subscreen when one is given.
   */
  override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
    setPreferencesFromResource(R.xml.edit_stopwatch, rootKey)
  }
}
