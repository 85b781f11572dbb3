/*
 * Shows the saved stopwatches in a list where each row's checkbox starts or stops its floating
 * timer, with premium gating, an edit screen, ads and a rating prompt around it. onViewCreated
 * builds a StopwatchAdapter with two callbacks: the checkbox one routes to enableStopwatch,
 * disableStopwatch or the paywall, and the row one opens the editor. Three child activities report
 * back through onActivityResult, told apart by request code: overlay permission settings, the
 * editor and the paywall. A local broadcast receiver, registered in onViewCreated and unregistered
 * in onDestroyView, redraws the list when a floating stopwatch is closed.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.view.View

import androidx.fragment.app.Fragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.enabled_floating
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.payment.NativeAdLoader
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.rate.RatingActivity
import de.selmerex.floatingstopwatch.rate.RatingHelper
import de.selmerex.floatingstopwatch.util.CLOSE_FLOATING_STOPWATCH_INTENT

import androidx.recyclerview.widget.RecyclerView

class FloatingStopwatchFragment : Fragment(R.layout.fragment_floating_stopwatch) {

    /**
     * Request codes 121, 122 and 123 must stay distinct, since onActivityResult picks its branch
     * by comparing the code against each.
     */
    private val EDIT_STOPWATCH_CODE = 121
    private val PAYWALL_CODE = 122

    private val stopwatchStorage = App.instance.stopwatchStorage
    private val globalStorage = App.instance.globalSettingsStorage
    /**
     * Looked up on every access, and requireView throws if it is read before the view exists or
     * after onDestroyView.
     */
    private val stopwatchList: RecyclerView get() = requireView().findViewById(R.id.stopwatchList)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Rows are ordered by id, and every refresh repeats the same sort so that the order stays
        // stable.
        stopwatchList.adapter = StopwatchAdapter(stopwatchStorage.getAll().sortedBy { it.id },
            globalStorage.hasPremium(),
            { checkBox, stopwatch, checked ->
                if (stopwatch.isFree || globalStorage.hasPremium()) {
                    if (checked) {
                        enableStopwatch(stopwatch.id)
                    } else {
                        disableStopwatch(stopwatch.id)
                        (activity as MainActivity).showInterstitial()
                    }
                } else if (checked) {
                    // The check is reverted before the paywall opens, so a locked stopwatch never
                    // shows as enabled; after a purchase, implementPremium rebuilds the rows.
                    checkBox.isChecked = false
                    startActivityForResult(PayWallActivity.newIntent(requireContext()), PAYWALL_CODE)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
                }
            }) { stopwatch ->
            startActivityForResult(
                EditStopwatchActivity.newIntent(requireContext(), stopwatch.id, EditStopwatchActivity.Mode.FLOATING),
                EDIT_STOPWATCH_CODE)
        }

        LocalBroadcastManager.getInstance(requireContext())
            .registerReceiver(closeReceiver, IntentFilter(CLOSE_FLOATING_STOPWATCH_INTENT))

        // Premium users never request the native ad.
        if (!globalStorage.hasPremium()) {
            NativeAdLoader.load(requireContext()) {
                // The ad can arrive after the view is gone; showing it then would crash.
                if (!isRemoving && view != null) {
                    (stopwatchList.adapter as StopwatchAdapter).showAd(it)
                }
            }
        }
    }

    private val ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE = 123

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE) {
            // The overlay settings screen returns no result, so the permission itself is checked.
            if (Settings.canDrawOverlays(requireContext())) {
                // The permission is now granted, so checkOverlayPermission takes its else branch
                // and starts the stopwatch whose id was stored in arguments, or id 0 if none was
                // stored.
                checkOverlayPermission(arguments?.getInt("ID", 0) ?: 0)
            } else {
                // The stopwatch was not started, so every row is rebound from the adapter's data.
                stopwatchList.adapter?.notifyDataSetChanged()
            }
        }

        // The interstitial is offered after every return from the editor, whether or not changes
        // were saved, but the list reloads only on RESULT_OK.
        if (requestCode == EDIT_STOPWATCH_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                (stopwatchList.adapter as StopwatchAdapter).update(
                    stopwatchStorage.getAll().sortedBy { it.id },
                    globalStorage.hasPremium()
                )
            }
            (activity as MainActivity).showInterstitial()
        }

        if (requestCode == PAYWALL_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                implementPremium()
            } else {
                (activity as MainActivity).showInterstitial()
            }
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Relies on hasPremium already returning true once the paywall reports success, so that the
     * adapter unlocks every row before any native ad is removed.
     */
    private fun implementPremium() {
        val adapter = stopwatchList.adapter as StopwatchAdapter
        adapter.update(stopwatchStorage.getAll().sortedBy { it.id }, globalStorage.hasPremium())
        adapter.hideAd()
    }

    override fun onDestroyView() {
        // Pairs with the registration in onViewCreated, because the receiver reads stopwatchList,
        // which fails once the view is destroyed.
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(closeReceiver)
        super.onDestroyView()
    }

    /**
     * Listens for CLOSE_FLOATING_STOPWATCH_INTENT sent through LocalBroadcastManager, so only
     * broadcasts from inside this app reach it.
     */
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            stopwatchList.adapter?.notifyDataSetChanged()
        }
    }


    private fun enableStopwatch(id: Int) {
        startTimer(id)

        // Onboarding appears each time a stopwatch is enabled until the dialog's switch turns
        // showOnBoarding off.
        if (globalStorage.showOnBoarding()) {
            OnboardingDialog.newInstance().show(childFragmentManager, "onboarding")
        }

        RatingHelper.enabledTimer()
        Analytics.logEvent(enabled_floating)
    }

    private fun disableStopwatch(id: Int) {
        FloatingStopwatchDelegate.stopTimer(requireContext(), id)
        // The rating check runs 200 ms later and is skipped if the fragment is being removed by
        // then. If there is no view, nothing is posted.
        view?.postDelayed({
            if (isRemoving) {
                return@postDelayed
            } else if (RatingHelper.shouldShowRatePrompt()) {
                startActivity(RatingActivity.newIntent(requireContext()))
                activity?.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
            }
        }, 200)
    }



    /**
     * When the permission is missing, the id is put in arguments so that it is still there on
     * return from the system settings screen. onActivityResult reads it back and calls this method
     * again.
     */
    private fun checkOverlayPermission(id: Int) {
        if (!Settings.canDrawOverlays(requireContext())) {
            // Remember the stopwatch so it can be started once the permission is granted
            if (arguments == null) {
                val bundle = Bundle()
                bundle.putInt("ID", id)
                arguments = bundle
            } else {
                arguments?.putInt("ID", id)
            }
            startActivityForResult(
                Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + requireContext().packageName)),
                ACTION_MANAGE_OVERLAY_PERMISSION_REQUEST_CODE)
        } else {
            FloatingStopwatchDelegate.startTimer(requireContext(), id)
        }
    }

    private fun startTimer(id: Int) {
        // Overlay permission is a runtime grant only from API 23 (M), so older versions start the
        // timer directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkOverlayPermission(id)
        } else {
            FloatingStopwatchDelegate.startTimer(requireContext(), id)
        }
    }
}
