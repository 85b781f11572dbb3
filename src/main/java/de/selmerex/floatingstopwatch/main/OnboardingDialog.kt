/*
 * Bottom-sheet dialog shown when a stopwatch is enabled, whose close button saves whether to show
 * it again and then dismisses it.
 */
package de.selmerex.floatingstopwatch.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.application.App

import de.selmerex.floatingstopwatch.databinding.OnboardingDialogBinding

class OnboardingDialog : BottomSheetDialogFragment() {
    companion object {
        fun newInstance() = OnboardingDialog()
    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.onboarding_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) = with(OnboardingDialogBinding.bind(view)) {
        closeDialogButton.setOnClickListener {
            // A checked switch stores false, so enableStopwatch in FloatingStopwatchFragment stops
            // opening this dialog. An unchecked switch keeps it appearing.
            App.instance.globalSettingsStorage.setShowOnBoarding(!onboardingDialogSwitch.isChecked)
            dismiss()
        }
    }
}
