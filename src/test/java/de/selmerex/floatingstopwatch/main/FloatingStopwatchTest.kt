/*
 * Robolectric tests of the floating stopwatch. They cover the main list's switches and the
 * StopwatchService subclasses, which put a Stopwatch view into the window manager. They also cover
 * that view's drawing, taps, drags and long press. Most timing tests move the clock by setting
 * Singleton.now, while the countdown tests sleep on the real clock. DrawnStopwatch records what
 * the view draws through a Canvas that overrides drawing calls. startOverlay takes the overlay
 * from Robolectric's window manager shadow, so assertions are made against drawn text, colours,
 * layout params, storage and started or stopped services.
 */
package de.selmerex.floatingstopwatch.main

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.SystemClock
import android.os.Vibrator
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.recyclerview.widget.RecyclerView
import de.selmerex.floatingstopwatch.nativeAd
import com.rarepebble.colorpicker.ForegroundImageView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.ShadowFirebaseAnalytics
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.nextStartedActivity
import de.selmerex.floatingstopwatch.payment.PayWallActivity
import de.selmerex.floatingstopwatch.row
import de.selmerex.floatingstopwatch.service.floating.Singleton
import de.selmerex.floatingstopwatch.service.floating.StopwatchService
import de.selmerex.floatingstopwatch.service.floating.StopwatchService1
import de.selmerex.floatingstopwatch.service.floating.StopwatchService2
import de.selmerex.floatingstopwatch.service.floating.StopwatchService3
import de.selmerex.floatingstopwatch.setRunningServices
import de.selmerex.floatingstopwatch.text
import de.selmerex.floatingstopwatch.util.CLOSE_FLOATING_STOPWATCH_INTENT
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
import org.robolectric.shadows.ShadowSettings
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FloatingStopwatchTest {

    /**
     * A getter, so each use reaches the current test's App instance.
     */
    private val storage get() = app().stopwatchStorage

    private fun list(activity: MainActivity) = activity.findViewById<RecyclerView>(R.id.stopwatchList)

    /**
     * The on/off switch in the list row at the given adapter position.
     */
    private fun switchOf(activity: MainActivity, position: Int) =
        list(activity).row(position).findViewById<SwitchCompat>(R.id.enableStopWatch)

    /**
     * The onboarding sheet is found by tag in the child fragment manager of the activity's first
     * fragment; null means it is not shown.
     */
    private fun onboarding(activity: MainActivity) =
        activity.supportFragmentManager.fragments.first().childFragmentManager.findFragmentByTag("onboarding")

    /** Records the texts and the background colour a Stopwatch draws. */
    private class DrawnStopwatch(val view: Stopwatch) {
        // Filled of new on each draw, in the order the view draws its text pieces.
        val texts = mutableListOf<String>()
        var background = 0
        // The typeface of the last recorded text, used to compare plain and digital style.
        var typefaceOfText: android.graphics.Typeface? = null

        fun draw(): DrawnStopwatch {
            texts.clear()
            val canvas = object : Canvas(Bitmap.createBitmap(280, 100, Bitmap.Config.ARGB_8888)) {
                override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                    // Text drawn with a stroke or a shadow layer is skipped, so only the plain
                    // fill pass of each piece is recorded.
                    if (paint.style == Paint.Style.FILL && paint.shadowLayerRadius == 0f) {
                        texts.add(text)
                        typefaceOfText = paint.typeface
                    }
                }

                override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                    // The background is the colour of the last rounded rectangle drawn.
                    background = paint.color
                }
            }
            view.draw(canvas)
            return this
        }

        // The pieces joined, so "00:00" and ":00" read as "00:00:00".
        val time get() = texts.joinToString("")
    }

    private fun stopwatch(config: StopwatchConfig.() -> Unit = {}): DrawnStopwatch {
        storage.save(storage.get(1).apply(config))
        // The config is saved before the view reads it for id 1. start(0) leaves the view paused
        // at zero, and the tests call endPause to set it running.
        return DrawnStopwatch(Stopwatch(app()).apply { setStopwatchId(1); start(0) })
    }

    /**
     * Views added to Robolectric's window manager, in the order they were added.
     */
    private fun windowViews(context: Context): List<View> =
        Shadow.extract<ShadowWindowManagerImpl>(context.getSystemService(Context.WINDOW_SERVICE)).views

    private fun startOverlay(serviceClass: Class<out StopwatchService>): Pair<StopwatchService, Stopwatch> {
        val service = Robolectric.buildService(serviceClass).create().startCommand(0, 1).get()
        // startCommand(0, 1) runs onStartCommand with flags 0 and start id 1; the last Stopwatch
        // added is taken as this service's overlay.
        return service to windowViews(service).filterIsInstance<Stopwatch>().last()
    }

    @Test
    fun listShowsEachStopwatchAndWhetherItsServiceRunsAndACloseRefreshesIt() {
        storage.save(storage.get(2).apply { title = "Tea"; isCountDown = true })
        setRunningServices(StopwatchService1::class.java)
        val activity = launchMain()
        val row = list(activity).row(1)
        assertEquals("Tea", row.text(R.id.stopwatchName))
        assertTrue(row.findViewById<android.widget.CheckBox>(R.id.countdownMode).isChecked)
        val swatch = row.findViewById<ForegroundImageView>(R.id.runningColor).foreground
        // The row's swatch shows the stored run colour as a ColorDrawable.
        assertEquals(storage.get(2).runColor, (swatch as android.graphics.drawable.ColorDrawable).color)
        // Only StopwatchService1 is reported running, so only row 0's switch is on.
        assertTrue(switchOf(activity, 0).isChecked)
        assertFalse(switchOf(activity, 1).isChecked)

        setRunningServices()
        // With no service reported running, the close broadcast makes the list recheck and turn
        // row 0 off without stopping anything itself.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(Intent(CLOSE_FLOATING_STOPWATCH_INTENT))
        idle()
        assertFalse(switchOf(activity, 0).isChecked)
        assertNull(shadowOf(app()).nextStoppedService)
    }

    @Test
    fun turningOnWithoutOverlayPermissionAsksForItAndStartsOnceGranted() {
        ShadowSettings.setCanDrawOverlays(false)
        val activity = launchMain()
        switchOf(activity, 0).performClick()
        idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        // Nothing starts while the overlay permission is missing.
        assertNull(shadowOf(app()).nextStartedService)

        ShadowSettings.setCanDrawOverlays(true)
        // The result comes back cancelled, yet the service must start because the permission is
        // now granted.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(StopwatchService1::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
        assertNotNull(onboarding(activity))
        // The first start counts as one enabled timer.
        assertEquals(1, app().globalSettingsStorage.getEnabledTimersTimes())
        assertTrue("enabled_floating" in ShadowFirebaseAnalytics.names())
    }

    @Test
    fun onboardingSheetStoresDontShowAgainWhenClosed() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launchMain()
        switchOf(activity, 0).performClick()
        idle()
        val sheet = onboarding(activity) as OnboardingDialog
        val sheetView = sheet.dialog!!.window!!.decorView
        // The sheet's switch opts out of further onboarding before the close button is pressed.
        sheetView.findViewById<android.widget.Switch>(R.id.onboardingDialogSwitch).isChecked = true
        sheetView.findViewById<Button>(R.id.closeDialogButton).performClick()
        idle()
        assertFalse(app().globalSettingsStorage.showOnBoarding())

        // Off and on again: with the opt-out stored, the sheet no longer appears.
        switchOf(activity, 0).performClick()
        switchOf(activity, 0).performClick()
        idle()
        assertNull(onboarding(activity))
    }

    @Test
    fun lockedStopwatchOpensOnePaywallWithoutPremiumAndStartsWithIt() {
        ShadowSettings.setCanDrawOverlays(true)
        val activity = launchMain()
        switchOf(activity, 1).performClick()
        idle()
        // The switch falls back to off when the paywall opens.
        assertFalse(switchOf(activity, 1).isChecked)
        assertEquals(PayWallActivity::class.java.name, nextStartedActivity()!!.component!!.className)
        // Exactly one paywall, not one per click handler.
        assertNull(nextStartedActivity())
        assertNull(shadowOf(app()).nextStartedService)

        app().globalSettingsStorage.setHasPremium(true)
        switchOf(activity, 1).performClick()
        idle()
        // Row 1 belongs to StopwatchService2.
        assertEquals(StopwatchService2::class.java.name, shadowOf(app()).nextStartedService.component!!.className)
    }

    @Test
    fun serviceAddsTheOverlayAndPostsItsNotification() {
        val (_, overlay) = startOverlay(StopwatchService1::class.java)
        // StopwatchService1 shows the stopwatch with id 1.
        assertEquals(1, overlay.stopwatchConfig.id)
        val notifications = app().getSystemService(NotificationManager::class.java)
        assertNotNull(shadowOf(notifications).getNotification(StopwatchService.NOTIFICATION_ID))
    }

    @Test
    fun overlayIsStackedByIdAndSizedFromTheScreenWidth() {
        val (_, overlay) = startOverlay(StopwatchService3::class.java)
        val params = overlay.layoutParams as WindowManager.LayoutParams
        val screenWidth = app().resources.displayMetrics.widthPixels
        // Width is screen width times (30 + 5) / 100 in integer math, so a 1080 px screen gives
        // 378. Height is 378 / 2.84, truncated to 133.
        val width = screenWidth * (30 + 5) / 100
        val height = (width / 2.84f).toInt()
        assertEquals(width, params.width)
        assertEquals(height, params.height)
        assertEquals(20, params.x)
        // For StopwatchService3, x stays 20 and y is two slots of height plus 20 down, plus 20.
        // With height 133 that is 2 * 153 + 20 = 326.
        assertEquals(2 * (height + 20) + 20, params.y)
    }

    @Test
    fun destroyingTheServiceEndsItsRefreshLoop() {
        // A refresh loop thread is any thread with a frame from a nested class of
        // StopwatchService, whose names contain "$".
        fun refreshLoops() = Thread.getAllStackTraces().filterValues { stack ->
            stack.any { it.className.startsWith(StopwatchService::class.java.name + "$") }
        }.keys
        val before = refreshLoops()
        val controller = Robolectric.buildService(StopwatchService1::class.java).create().startCommand(0, 1)
        // Threads from earlier are removed, so exactly one new loop must appear.
        val loop = (refreshLoops() - before).single()
        controller.destroy()
        // Waits up to one second for the loop to end after destroy.
        loop.join(1_000)
        assertFalse(loop.isAlive)
    }

    @Test
    fun tapRunsAndPausesAndDoubleTapResets() {
        val drawn = stopwatch()
        val config = storage.get(1)
        drawn.draw()
        assertEquals("00:00:00", drawn.time)
        assertEquals(config.pauseColor, drawn.background)

        // From here the test moves the view's clock by adding to Singleton.now instead of
        // sleeping.
        Singleton.now = System.currentTimeMillis()
        drawn.view.performClick()
        // 400 ms idle is longer than the 300 ms DOUBLE_CLICK_TIME, so any single tap still held
        // back for a possible second one has run.
        idle(400)
        Singleton.now += 2_500
        drawn.draw()
        assertEquals(config.runColor, drawn.background)
        // Running 2.5 s shows "00:02" as the first piece; the milliseconds are drawn as a separate
        // piece.
        assertEquals("00:02", drawn.texts.first())

        drawn.view.performClick()
        idle(400)
        Singleton.now += 5_000
        // Paused: 5 s pass, but the first five characters stay "00:02".
        assertEquals("00:02", drawn.draw().texts.first().take(5))
        assertEquals(config.pauseColor, drawn.background)

        // Two taps with no idle between them make a double tap, which resets to zero.
        drawn.view.performClick()
        drawn.view.performClick()
        idle(400)
        assertEquals("00:00:00", drawn.draw().time)
    }

    @Test
    fun elapsedTimeLeavesOutThePauses() {
        val drawn = stopwatch { showMilliseconds = false }
        // Running from 1000 ms to 5000 ms shows 4 s. A pause from 6000 to 16000 is then left out,
        // so at 20000 it shows 20000 - 1000 - 10000 = 9000 ms, "00:09".
        drawn.view.endPause(1_000)
        Singleton.now = 5_000
        assertEquals("00:04", drawn.draw().time)
        drawn.view.startPause(6_000)
        drawn.view.endPause(16_000)
        Singleton.now = 20_000
        assertEquals("00:09", drawn.draw().time)
    }

    @Test
    fun hoursMillisecondsAndDigitalStyleChangeTheText() {
        val plain = stopwatch { showHours = true; showMilliseconds = false; useDigitStyle = false }
        assertEquals("00:00:00", plain.draw().time)
        val digital = stopwatch { showHours = false; showMilliseconds = true; useDigitStyle = true }
        // Digital style with milliseconds draws ":00" as a separate piece.
        assertEquals(listOf("00:00", ":00"), digital.draw().texts)
        // The two styles must draw their text with different typefaces.
        assertTrue(plain.typefaceOfText != digital.typefaceOfText)
    }

    @Test
    fun countdownKeepsTheRemainingTimeAcrossAPause() {
        // A one-minute countdown reads "00:59" at once. After a 1.1 s pause it still reads
        // "00:59", so paused time is not counted off.
        val drawn = stopwatch { isCountDown = true; countdownInterval = "0:1:0"; showMilliseconds = false }
        drawn.view.endPause(System.currentTimeMillis())
        assertEquals("00:59", drawn.draw().time)
        drawn.view.startPause(System.currentTimeMillis())
        Thread.sleep(1_100)
        drawn.view.endPause(System.currentTimeMillis())
        assertEquals("00:59", drawn.draw().time)
    }

    @Test
    fun countdownStopsAtZeroVibratesAndRepeats() {
        // A one-second countdown has hit zero after 1.1 s, and that draw sets the vibrator going.
        // 200 ms later it still reads zero rather than going negative.
        val once = stopwatch { isCountDown = true; countdownInterval = "0:0:1"; vibrateCountDown = true }
        once.view.endPause(System.currentTimeMillis())
        Thread.sleep(1_100)
        once.draw()
        val vibrator = app().getSystemService(Vibrator::class.java)
        assertTrue(shadowOf(vibrator).isVibrating)
        Thread.sleep(200)
        assertEquals("00:00:00", once.draw().time)

        val repeating = stopwatch { isCountDown = true; countdownInterval = "0:0:1"; repeatCountDown = true }
        repeating.view.endPause(System.currentTimeMillis())
        Thread.sleep(1_100)
        repeating.draw()
        Thread.sleep(200)
        // With repeat on, the countdown starts over instead of stopping. The trailing two-digit
        // piece depends on timing, so it is masked to ":80" before comparing. The background is
        // back to the run colour.
        assertEquals("00:00:80", repeating.draw().time.replace(Regex(":[0-9]{2}$"), ":80"))
        assertEquals(storage.get(1).runColor, repeating.background)
    }

    @Test
    fun dragMovesAndSavesThePositionUnlessLocked() {
        val (_, overlay) = startOverlay(StopwatchService1::class.java)
        fun drag(dx: Float) {
            val time = SystemClock.uptimeMillis()
            // Down, move 100 px right and up at the same height make one drag.
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 50f, 50f, 0))
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_MOVE, 50f + dx, 50f, 0))
            overlay.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, 50f + dx, 50f, 0))
        }
        drag(100f)
        // The overlay starts at x 20, so a 100 px drag stores 120 and moves the window params to
        // match.
        assertEquals(120, storage.get(1).xPosition)
        assertEquals(120, (overlay.layoutParams as WindowManager.LayoutParams).x)

        app().globalSettingsStorage.setLockPosition(true)
        drag(100f)
        // With the position locked, the same drag leaves the stored x at 120.
        assertEquals(120, storage.get(1).xPosition)
    }

    @Test
    fun longPressAsksToQuitAndOkStopsTheServiceAndBroadcastsTheClose() {
        val (service, overlay) = startOverlay(StopwatchService1::class.java)
        // The quit dialog is found among the window manager's views by its OK button; null means
        // it has been removed.
        fun quitDialog() = windowViews(service).lastOrNull { it.findViewById<View>(R.id.quitdialogOKButton) != null }

        overlay.performLongClick()
        quitDialog()!!.findViewById<Button>(R.id.quitdialogCancelButton).performClick()
        // Cancel removes the dialog and the service keeps running.
        assertNull(quitDialog())
        assertFalse(shadowOf(service).isStoppedBySelf)

        val closed = mutableListOf<Intent>()
        LocalBroadcastManager.getInstance(app()).registerReceiver(object : android.content.BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { closed.add(intent) }
        }, android.content.IntentFilter(CLOSE_FLOATING_STOPWATCH_INTENT))
        overlay.performLongClick()
        quitDialog()!!.findViewById<Button>(R.id.quitdialogOKButton).performClick()
        idle()
        assertTrue(shadowOf(service).isStoppedBySelf)
        // OK stops the service itself and sends exactly one close broadcast.
        assertEquals(1, closed.size)
    }

    @Test
    fun turningOffStopsTheService() {
        setRunningServices(StopwatchService1::class.java)
        val activity = launchMain()
        switchOf(activity, 0).performClick()
        // 300 ms idle gives the switch handling time to stop the running service.
        idle(300)
        assertEquals(StopwatchService1::class.java.name, shadowOf(app()).nextStoppedService.component!!.className)
    }

    @Test
    fun aNewAdReplacesTheShownOneInTheList() {
        val activity = launchMain()
        val adapter = list(activity).adapter as StopwatchAdapter
        adapter.showAd(nativeAd("First"))
        idle()
        adapter.showAd(nativeAd("Second"))
        idle()
        // Five stopwatches plus one ad give six rows. The second ad replaces the first and adds no
        // seventh row.
        assertEquals(6, list(activity).childCount)
        assertEquals("Second", list(activity).row(1).text(R.id.adHeadline))
        assertEquals("Stopwatch 2", list(activity).row(2).text(R.id.stopwatchName))
    }

    @Test
    fun rowsFollowTheAdSlot() {
        val configs = storage.getAll().sortedBy { it.id }
        // The adapter is built directly over the stored configs sorted by id, with callbacks that
        // do nothing.
        val adapter = StopwatchAdapter(configs, false, { _, _, _ -> }) { }
        val parent = android.widget.FrameLayout(launchMain())
        // Creates and binds a holder of the view type at that position, then reads its stopwatch
        // name.
        fun nameAt(position: Int) = adapter.createViewHolder(parent, adapter.getItemViewType(position))
            .also { adapter.bindViewHolder(it, position) }.itemView.text(R.id.stopwatchName)

        assertEquals(5, adapter.itemCount)
        assertEquals((1..5).map { "Stopwatch $it" }, (0 until 5).map(::nameAt))

        adapter.showAd(nativeAd("Ad"))
        assertEquals(6, adapter.itemCount)
        // With an ad, position 1 is view type 1 and all others 0. Later positions shift by one, so
        // position 2 shows Stopwatch 2 and position 5 Stopwatch 5.
        assertEquals(listOf(0, 1, 0, 0, 0, 0), (0 until 6).map(adapter::getItemViewType))
        assertEquals(listOf("Stopwatch 1", "Stopwatch 2", "Stopwatch 5"), listOf(0, 2, 5).map(::nameAt))

        adapter.hideAd()
        assertEquals(5, adapter.itemCount)
        // Hiding the ad brings back five rows, and position 1 shows Stopwatch 2 again.
        assertEquals("Stopwatch 2", nameAt(1))
    }
}
