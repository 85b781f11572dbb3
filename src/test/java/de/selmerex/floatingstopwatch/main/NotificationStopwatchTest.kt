/*
 * Robolectric tests for the notification tab and the NotificationService1 and NotificationService2
 * services behind its rows. A row's switch starts or stops its service, its buttons send action
 * intents, and the service's state comes back into both its foreground notification and the row.
 * Each service is built with a ServiceController and its binder registered with the shadow
 * application, so the tab binds to the same instance the test drives with startCommand.
 * setRunningServices picks which services count as running.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import androidx.appcompat.widget.SwitchCompat
import androidx.preference.EditTextPreference
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.ShadowFirebaseAnalytics
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.main.notification.EditNotificationStopwatchFragment
import de.selmerex.floatingstopwatch.nextStartedActivity
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.row
import de.selmerex.floatingstopwatch.service.notification.NotificationService
import de.selmerex.floatingstopwatch.service.notification.NotificationService1
import de.selmerex.floatingstopwatch.service.notification.NotificationService2
import de.selmerex.floatingstopwatch.setRunningServices
import de.selmerex.floatingstopwatch.text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NotificationStopwatchTest {

    private val notifications get() = app().getSystemService(NotificationManager::class.java)

    /**
     * Selects the notification tab and calls idle() before reading rows; returns the activity
     * together with that tab's list.
     */
    private fun openTab(): Pair<MainActivity, RecyclerView> {
        val activity = launchMain()
        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notification
        idle()
        return activity to activity.findViewById(R.id.notificationList)
    }

    private fun RecyclerView.switchAt(position: Int) = row(position).findViewById<SwitchCompat>(R.id.enableStopWatch)

    /**
     * Returns the visible button ids in the fixed order resume, pause, reset, so tests compare
     * ordered lists. An empty list means the row shows no buttons.
     */
    private fun RecyclerView.shown(position: Int) = listOf(R.id.resumeBtn, R.id.pauseBtn, R.id.resetBtn)
        .filter { row(position).findViewById<View>(it).isShown }

    /**
     * Creates NotificationService1 without starting it and registers its binder for that
     * component, so the tab's bindService reaches this instance. onStartCommand runs only when a
     * test calls startCommand on the returned controller.
     */
    private fun service(): ServiceController<NotificationService1> {
        val controller = Robolectric.buildService(NotificationService1::class.java).create()
        shadowOf(app()).setComponentNameAndServiceForBindService(
            ComponentName(app(), NotificationService1::class.java), controller.get().onBind(null))
        return controller
    }

    /**
     * The id defaults to 1, the stopwatch NotificationService1 answers to in these tests; passing
     * another id exercises the ignore path.
     */
    private fun command(action: String, id: Int = 1) = Intent()
        .putExtra(NotificationService.EXTRA_ACTION, action).putExtra(NotificationService.EXTRA_STOPWATCH_ID, id)

    private fun Notification.title() = extras.getString(Notification.EXTRA_TITLE)
    /**
     * If the extra is missing, toString on the null CharSequence yields the string "null", not a
     * null value.
     */
    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    @Test
    fun tabListsTheStopwatchesWithButtonsOnlyWhileTheirServiceRuns() {
        service()
        setRunningServices(NotificationService1::class.java)
        val (_, list) = openTab()
        assertEquals((1..5).map { "Notification $it" }, (0 until 5).map { list.row(it).text(R.id.stopwatchName) })
        assertTrue(list.switchAt(0).isChecked)
        // The service is bound and running but has had no start command, so its row offers resume
        // and reset but not pause. Row 1's service is not running, so that row shows no buttons.
        assertEquals(listOf(R.id.resumeBtn, R.id.resetBtn), list.shown(0))
        assertEquals(emptyList<Int>(), list.shown(1))
        assertTrue("opened_notifs_screen" in ShadowFirebaseAnalytics.names())
    }

    @Test
    fun turningOnStartsTheServiceAndItsStateReachesTheRow() {
        val controller = service()
        val (_, list) = openTab()
        // Turning the switch on must start NotificationService1 and log enabled_notif; the
        // controller then delivers the start commands by hand.
        list.switchAt(0).performClick()
        idle()
        assertEquals(NotificationService1::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
        assertTrue("enabled_notif" in ShadowFirebaseAnalytics.names())

        val service = controller.startCommand(0, 1).get()
        assertEquals("Notification 1", shadowOf(service).lastForegroundNotification.title())
        setRunningServices(NotificationService1::class.java)
        controller.startCommand(0, 2)
        idle(1_100)
        val notification = shadowOf(notifications).getNotification(1)
        assertEquals("00:00", notification.text())
        // After the second plain start, the notification leads with Pause and the row shows pause,
        // so the stopwatch runs. After a pause, the first action reads Start.
        assertEquals(listOf("Pause", "Reset", "Close"), notification.actions.map { it.title.toString() })
        assertEquals(listOf(R.id.pauseBtn, R.id.resetBtn), list.shown(0))
        controller.withIntent(command(NotificationService.ACTION_PAUSE)).startCommand(0, 3)
        idle()
        assertEquals(listOf(R.id.resumeBtn, R.id.resetBtn), list.shown(0))
        assertEquals("Start", shadowOf(notifications).getNotification(1).actions[0].title)
    }

    @Test
    fun rowButtonsSendTheirActionToThatStopwatchsService() {
        service()
        setRunningServices(NotificationService1::class.java)
        val (_, list) = openTab()
        // Drops the services started during setup, so nextStartedService returns the intent from
        // each click.
        shadowOf(app()).clearStartedServices()
        for ((button, action) in listOf(R.id.resumeBtn to "start", R.id.resetBtn to "reset")) {
            list.row(0).findViewById<View>(button).performClick()
            val intent = shadowOf(app()).nextStartedService
            assertEquals(NotificationService1::class.java.name, intent.component!!.className)
            assertEquals(action, intent.getStringExtra(NotificationService.EXTRA_ACTION))
            assertEquals(1, intent.getIntExtra(NotificationService.EXTRA_STOPWATCH_ID, -1))
        }
    }

    @Test
    fun timeTextFollowsPauseResumeAndReset() {
        val controller = service().startCommand(0, 1)
        val service = controller.get()
        // The test sleeps for real without idling, so elapsed time follows the wall clock. 1.3 s
        // running shows 00:01, the 1.1 s pause is not counted, and 1.0 s more makes 2.3 s, shown
        // as 00:02.
        Thread.sleep(1_300)
        controller.withIntent(command(NotificationService.ACTION_PAUSE)).startCommand(0, 2)
        assertEquals("00:01", service.state.value!!.text)
        assertFalse(service.state.value!!.running)
        Thread.sleep(1_100)
        controller.withIntent(command(NotificationService.ACTION_START)).startCommand(0, 3)
        Thread.sleep(1_000)
        controller.withIntent(command(NotificationService.ACTION_PAUSE)).startCommand(0, 4)
        assertEquals("00:02", service.state.value!!.text)
        // Reset zeroes the text in both the service state and the posted notification.
        controller.withIntent(command(NotificationService.ACTION_RESET)).startCommand(0, 5)
        assertEquals("00:00", service.state.value!!.text)
        assertEquals("00:00", shadowOf(notifications).getNotification(1).text())
    }

    @Test
    fun actionsForAnotherStopwatchAreIgnored() {
        val controller = service().startCommand(0, 1)
        // Both commands carry id 2, so NotificationService1 ignores them: its state stays unset
        // and even close does not stop it.
        controller.withIntent(command(NotificationService.ACTION_PAUSE, id = 2)).startCommand(0, 2)
        controller.withIntent(command(NotificationService.ACTION_CLOSE, id = 2)).startCommand(0, 3)
        assertNull(controller.get().state.value)
        assertFalse(shadowOf(controller.get()).isStoppedBySelf)
    }

    @Test
    fun closeStopsTheServiceRemovesItsNotificationAndTurnsTheRowOff() {
        val controller = service().startCommand(0, 1)
        setRunningServices(NotificationService1::class.java)
        val (_, list) = openTab()
        assertTrue(list.switchAt(0).isChecked)

        // With no service reported running any more, the row reads unchecked after the close.
        setRunningServices()
        controller.withIntent(command(NotificationService.ACTION_CLOSE)).startCommand(0, 2)
        idle()
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        assertNull(shadowOf(notifications).getNotification(1))
        assertFalse(list.switchAt(0).isChecked)
        // The service stopped itself; nothing called stopService on it.
        assertNull(shadowOf(app()).nextStoppedService)
    }

    @Test
    fun twoRunningStopwatchesShowAGroupSummary() {
        // Both services are reported running before the pause, so two active stopwatches exist
        // when the notification is posted.
        setRunningServices(NotificationService1::class.java, NotificationService2::class.java)
        service().startCommand(0, 1).withIntent(command(NotificationService.ACTION_PAUSE)).startCommand(0, 2)
        assertNotNull(shadowOf(notifications).getNotification(1193))
    }

    @Test
    fun turningOffStopsTheService() {
        service()
        setRunningServices(NotificationService1::class.java)
        val (_, list) = openTab()
        // The switch starts checked because the service is reported running, so this click turns
        // it off and must request stopService.
        list.switchAt(0).performClick()
        idle()
        assertEquals(NotificationService1::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
    }

    @Test
    fun lockedStopwatchOpensThePaywallWithoutPremiumAndStartsWithIt() {
        val (_, list) = openTab()
        // Without premium, the second stopwatch's switch falls back off and the paywall opens
        // exactly once. With the premium flag set, the same click starts NotificationService2.
        list.switchAt(1).performClick()
        idle()
        assertFalse(list.switchAt(1).isChecked)
        assertEquals(PayWallActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        assertNull(nextStartedActivity())

        app().globalSettingsStorage.setHasPremium(true)
        list.switchAt(1).performClick()
        assertEquals(NotificationService2::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
    }

    @Test
    fun renamingFromTheRowSavesAndShowsTheNewName() {
        val (main, list) = openTab()
        // The click opens the editor for a result. The test builds EditStopwatchActivity itself
        // from the recorded intent.
        list.row(0).performClick()
        val request = shadowOf(main).nextStartedActivityForResult
        val editor = Robolectric.buildActivity(EditStopwatchActivity::class.java, request.intent).setup().get()
        val fragment = editor.supportFragmentManager.findFragmentById(R.id.container) as EditNotificationStopwatchFragment
        // callChangeListener returns true when the listener accepts the value, which saves the
        // title to storage and logs changed_notif_name.
        assertTrue(fragment.findPreference<EditTextPreference>("stopwatch_name")!!.callChangeListener("Tea"))
        assertEquals("Tea", app().stopwatchStorage.getNotification(1).title)
        assertTrue("changed_notif_name" in ShadowFirebaseAnalytics.names())

        // The editor's result is handed back to the main activity by hand, after which the row
        // shows the new name. A service started later also uses it as its notification title.
        shadowOf(main).receiveResult(request.intent, shadowOf(editor).resultCode, null)
        idle()
        assertEquals(Activity.RESULT_OK, shadowOf(editor).resultCode)
        assertEquals("Tea", list.row(0).text(R.id.stopwatchName))
        val service = service().startCommand(0, 1).get()
        assertEquals("Tea", shadowOf(service).lastForegroundNotification.title())
    }
}
