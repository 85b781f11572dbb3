/*
 * Lets the user rename one notification stopwatch on a preference screen. The stopwatch id comes
 * from the fragment arguments, and the config for that id is loaded lazily from storage. Its title
 * is shown in the "stopwatch_name" edit-text preference. Each accepted edit updates the title in
 * place, saves the config and sets RESULT_OK on the host activity. super.onCreate runs
 * onCreatePreferences, which inflates the screen, so the preference lookup must come after it.
 */
package de.selmerex.floatingstopwatch.main.notification

import android.app.Activity
import android.os.Bundle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.changed_notification_name
import de.selmerex.floatingstopwatch.analytics.opened_edit_notification_screen
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.storage.StopwatchStorage

class EditNotificationStopwatchFragment : PreferenceFragmentCompat() {

    companion object {
        private const val ID = "stopwatch_id"

        /**
         * Puts the id in the arguments bundle so it is kept when the fragment is recreated;
         * stopwatchId reads it back.
         */
        fun newInstance(id: Int): EditNotificationStopwatchFragment {
            return EditNotificationStopwatchFragment().apply {
                arguments = Bundle().apply {
                    putInt(ID, id)
                }
            }
        }
    }

    private val stopwatchStorage: StopwatchStorage by lazy { App.instance.stopwatchStorage }
    /**
     * -1 is used only when there are no arguments at all; getInt returns 0 if the key is missing.
     */
    private val stopwatchId: Int by lazy { arguments?.getInt(ID) ?: -1 }
    /**
     * Loaded on first access and then changed in place, so every save writes this same object.
     */
    private val stopwatchConfig: NotificationStopwatch by lazy { stopwatchStorage.getNotification(stopwatchId) }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.edit_notification_stopwatch, rootKey)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findPreference<EditTextPreference>("stopwatch_name")?.run {
            title = stopwatchConfig.title
            // Runs each time the dialog opens and refills the field from the current config rather
            // than from the stored preference value.
            setOnBindEditTextListener {
                it.setText(stopwatchConfig.title)
                //move cursor to end of the text
                it.setSelection(it.length())
            }
            // Updates the shown title and the config first, then saves; returning true accepts the
            // value.
            setOnPreferenceChangeListener { pref, newValue ->
                pref.title = newValue as String
                stopwatchConfig.title = newValue
                updateStopwatchPrefs()
                Analytics.logEvent(changed_notification_name)
                true
            }
        }
        Analytics.logEvent(opened_edit_notification_screen)
    }

    /**
     * When the fragment is detached, activity is null, so only the save happens and no result is
     * set.
     */
    private fun updateStopwatchPrefs() {
        stopwatchStorage.saveNotification(stopwatchConfig)
        activity?.setResult(Activity.RESULT_OK)
    }
}
