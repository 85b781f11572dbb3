/*
 * Shows the notification stopwatches in a list and connects each row to its own service, chosen by
 * stopwatch id. Row buttons send start, pause or reset commands to that service. Ticking a
 * checkbox enables or disables it, but locked stopwatches send the user to the paywall first.
 * While a service runs, the fragment binds to it and copies its state into the adapter; the
 * connections map is shared by every bind and unbind. A local broadcast unbinds a closed
 * stopwatch, and onDestroyView unbinds all of them and unregisters that receiver.
 */
package de.selmerex.floatingstopwatch.main.notification

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Context.BIND_AUTO_CREATE
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.enabled_notification
import de.selmerex.floatingstopwatch.analytics.opened_notification_screen
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.EditStopwatchActivity
import de.selmerex.floatingstopwatch.main.MainActivity
import de.selmerex.floatingstopwatch.payment.NativeAdLoader
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.service.getClassForNotification
import de.selmerex.floatingstopwatch.service.isRunning
import de.selmerex.floatingstopwatch.service.notification.NotificationService
import de.selmerex.floatingstopwatch.util.CLOSE_NOTIFICATION_STOPWATCH_INTENT

class NotificationsFragment : Fragment(R.layout.fragment_notifications) {
    /**
     * The two request codes tell the edit screen's result apart from the paywall's in
     * onActivityResult.
     */
    private val PAYWALL_CODE: Int = 122
    private val EDIT_STOPWATCH_CODE: Int = 128

    private val stopwatchStorage = App.instance.stopwatchStorage
    private val globalStorage = App.instance.globalSettingsStorage
    /**
     * Keyed by stopwatch id, it holds the exact object given to bindService, which unbindService
     * must get back. Binding the same id again replaces the entry, and the map no longer holds the
     * earlier connection.
     */
    private val connections: MutableMap<Int, ServiceConnection> = mutableMapOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Analytics.logEvent(opened_notification_screen)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter gets the stopwatches sorted by id, the premium flag, and three callbacks:
        // row control clicks, checkbox toggles and edit requests.
        val adapter = NotificationAdapter(
            stopwatchStorage.getAllNotifications().sortedBy { it.id },
            globalStorage.hasPremium(),
            { action, notificationStopwatch ->
                val intent = when (action) {
                    // Each action becomes an intent to the service class for this id, with the id
                    // and the action code as extras.
                    NotificationAdapter.ClickAction.RESUME ->
                        Intent(requireContext(), getClassForNotification(notificationStopwatch.id))
                            .putExtra(NotificationService.EXTRA_STOPWATCH_ID, notificationStopwatch.id)
                            .putExtra(NotificationService.EXTRA_ACTION, NotificationService.ACTION_START)
                    NotificationAdapter.ClickAction.PAUSE ->
                        Intent(requireContext(), getClassForNotification(notificationStopwatch.id))
                            .putExtra(NotificationService.EXTRA_STOPWATCH_ID, notificationStopwatch.id)
                            .putExtra(NotificationService.EXTRA_ACTION, NotificationService.ACTION_PAUSE)
                    NotificationAdapter.ClickAction.RESET ->
                        Intent(requireContext(), getClassForNotification(notificationStopwatch.id))
                            .putExtra(NotificationService.EXTRA_STOPWATCH_ID, notificationStopwatch.id)
                            .putExtra(NotificationService.EXTRA_ACTION, NotificationService.ACTION_RESET)
                }
                // Pause and reset are sent with startService as well, so every command reaches the
                // service as a start request.
                requireContext().startService(intent)
            },
            { checkBox, stopwatch, checked ->
                if (!stopwatch.isFree && !globalStorage.hasPremium()) {
                    // Unchecking a locked stopwatch does nothing here. Only an attempt to tick it
                    // is undone and leads to the paywall.
                    if (!checked) return@NotificationAdapter
                    checkBox.isChecked = false
                    startActivityForResult(PayWallActivity.newIntent(requireContext()), PAYWALL_CODE)
                    activity?.overridePendingTransition(R.anim.slide_up, R.anim.slide_down)
                } else {
                    if (checked) {
                        // The service is started first and then bound, so this row receives live
                        // state from it.
                        NotificationStopwatchDelegate.startTimer(requireContext(), stopwatch.id)
                        bindService(stopwatch.id)
                        Analytics.logEvent(enabled_notification)
                    } else {
                        // The binding is dropped before stopService, because Android keeps a
                        // service alive while a client is still bound to it.
                        unbindService(stopwatch.id)
                        NotificationStopwatchDelegate.stopTimer(requireContext(), stopwatch.id)

                        (activity as MainActivity).showInterstitial()
                    }
                }
            },
            { stopwatch ->
                startActivityForResult(
                    EditStopwatchActivity.newIntent(requireContext(), stopwatch.id, EditStopwatchActivity.Mode.NOTIFICATION),
                    EDIT_STOPWATCH_CODE
                )
            }
        )
        requireView().findViewById<RecyclerView>(R.id.notificationList).adapter = adapter

        // Binds again to services that are already running, for example after the view is
        // recreated, so their rows show live state.
        stopwatchStorage.getAllNotifications().forEach { stopwatch ->
            if (isRunning(requireContext(), getClassForNotification(stopwatch.id))) {
                bindService(stopwatch.id)
            }
        }

        // Registered here and unregistered in onDestroyView, matching the lifetime of the view.
        LocalBroadcastManager.getInstance(requireContext()).registerReceiver(closeReceiver, IntentFilter(CLOSE_NOTIFICATION_STOPWATCH_INTENT))
        if (!globalStorage.hasPremium()) {
            // The ad arrives asynchronously. It is skipped while the fragment is being removed or
            // when there is no view.
            NativeAdLoader.load(requireContext()) { ad ->
                if (!isRemoving) {
                    val recyclerView = getView()?.findViewById<RecyclerView>(R.id.notificationList)
                    recyclerView?.let {
                        (it.adapter as NotificationAdapter).showAd(ad)
                    }
                }
            }
        }
    }

    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Reads the id of the closed stopwatch, or -1 if the extra is absent. The whole list
            // is redrawn afterwards.
            val stopwatchId = intent.getIntExtra(NotificationService.STOPWATCH_ID, -1)
            unbindService(stopwatchId)
            (view?.findViewById<RecyclerView>(R.id.notificationList) as RecyclerView).adapter?.notifyDataSetChanged()
        }
    }

    private fun bindService(id: Int) {
        val connection = object : ServiceConnection {
            override fun onServiceConnected(className: ComponentName, iBinder: IBinder) {
                val binder = iBinder as NotificationService.NotificationBinder
                // Observing ties to the view's lifecycle, so the observer goes with the view; the
                // isAdded check drops callbacks that arrive after this fragment is detached.
                binder.getService().state.observe(viewLifecycleOwner, Observer {
                    // Returning here drops the update, so the lookup and the adapter cast below
                    // run only while the fragment is attached.
                    if (!isAdded) {
                        return@Observer
                    }
                    // Loads the stored stopwatch, attaches the service's current state and
                    // refreshes only that row.
                    val stopwatch = stopwatchStorage.getNotification(it.id)
                    stopwatch.state = it
                    ((view?.findViewById<RecyclerView>(R.id.notificationList)?.adapter) as NotificationAdapter).update(stopwatch)
                })
            }

            // Nothing is cleaned up on disconnect, and the entry stays in connections.
            override fun onServiceDisconnected(name: ComponentName) {}
        }
        val intent = Intent(requireContext(), getClassForNotification(id))
        activity?.bindService(intent, connection, BIND_AUTO_CREATE)
        connections[id] = connection
    }

    private fun unbindService(id: Int) {
        // If the service is no longer running, no unbind is made and the entry stays in
        // connections.
        if (isRunning(requireContext(), getClassForNotification(id))) {
            // Removing the entry before unbinding stops a second unbind of the same connection,
            // which Android rejects with an IllegalArgumentException.
            connections.remove(id)?.let {
                activity?.unbindService(it)
            }
        }
    }

    override fun onDestroyView() {
        // Bindings and the receiver are released while requireContext still works, before super
        // tears down the view.
        stopwatchStorage.getAllNotifications().forEach {
            if (isRunning(requireContext(), getClassForNotification(it.id))) {
                unbindService(it.id)
            }
        }
        LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(closeReceiver)
        super.onDestroyView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // After a successful edit, the whole list is reloaded from storage in id order.
        if (requestCode == EDIT_STOPWATCH_CODE && resultCode == Activity.RESULT_OK) {
            val adapter = (view?.findViewById<RecyclerView>(R.id.notificationList)?.adapter) as NotificationAdapter
            adapter.update(stopwatchStorage.getAllNotifications().sortedBy { it.id }, globalStorage.hasPremium())
        }
        // A successful paywall result means premium may now be active, so the list is rebuilt.
        if (requestCode == PAYWALL_CODE && resultCode == Activity.RESULT_OK) {
            implementPremium()
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun implementPremium() {
        val adapter = (view?.findViewById<RecyclerView>(R.id.notificationList)?.adapter) as NotificationAdapter
        // Passing the current premium flag lets the adapter unlock rows that were locked before.
        // The ad row is then removed.
        adapter.update(stopwatchStorage.getAllNotifications().sortedBy { it.id }, globalStorage.hasPremium())
        adapter.hideAd()
    }
}
