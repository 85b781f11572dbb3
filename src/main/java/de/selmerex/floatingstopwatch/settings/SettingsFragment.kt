/*
 * Preference screen built from R.xml.settings with three check boxes: lock position, keep screen
 * on and show onboarding. Once the screen is built, each box takes its checked state from
 * GlobalSettingsStorage. Each box also gets a change listener that writes the new value back
 * through that same storage. This keeps the boxes and the storage in step.
 */
package de.selmerex.floatingstopwatch.settings

import android.os.Bundle

import androidx.preference.CheckBoxPreference
import androidx.preference.PreferenceFragmentCompat

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage

class SettingsFragment : PreferenceFragmentCompat() {

    private val globalSettingsStorage: GlobalSettingsStorage by lazy { App.instance.globalSettingsStorage }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // super.onCreate has already run onCreatePreferences, so these lookups find the inflated
        // preferences. A key missing from the XML yields null, and the ?. calls then skip that
        // box.
        val lockPositionPreference = findPreference<CheckBoxPreference>("lock_position")
        val keepScreenOnPreference = findPreference<CheckBoxPreference>("keep_screen_on")
        val showOnboardingPreference = findPreference<CheckBoxPreference>("show_onboarding")
        lockPositionPreference?.isChecked = globalSettingsStorage.lockPosition()
        keepScreenOnPreference?.isChecked = globalSettingsStorage.keepScreenOn()
        showOnboardingPreference?.isChecked = globalSettingsStorage.showOnBoarding()
        // A CheckBoxPreference delivers a Boolean as newValue. Returning true lets the box accept
        // and display the change.
        lockPositionPreference?.setOnPreferenceChangeListener { _, newValue ->
            globalSettingsStorage.setLockPosition(newValue as Boolean)
            true
        }
        keepScreenOnPreference?.setOnPreferenceChangeListener { _, newValue ->
            globalSettingsStorage.setKeepScreenOn(newValue as Boolean)
            true
        }
        showOnboardingPreference?.setOnPreferenceChangeListener { _, newValue ->
            globalSettingsStorage.setShowOnBoarding(newValue as Boolean)
            true
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.settings, rootKey)
    }
}
