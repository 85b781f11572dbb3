/*
 * Runs one stopwatch as a foreground service and shows its time in an ongoing notification.
 * Subclasses supply the id that keys the notification, the stored title and the intent extras.
 * Started without an action, the service creates the channel, goes foreground and starts timing.
 * The notification's buttons send pause, start, reset or close actions back to the service through
 * onStartCommand. While running, a one-second handler loop rebuilds the notification and publishes
 * the state to LiveData. Bound clients reach the service instance through the binder.
 */
package de.selmerex.floatingstopwatch.service.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.lifecycle.MutableLiveData
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.MainActivity
import de.selmerex.floatingstopwatch.main.notification.NotificationState
import de.selmerex.floatingstopwatch.main.notification.NotificationStopwatch
import de.selmerex.floatingstopwatch.service.anyNotificationRunning
import de.selmerex.floatingstopwatch.service.getClassForNotification
import de.selmerex.floatingstopwatch.service.notificationsRunning
import de.selmerex.floatingstopwatch.storage.StopwatchStorage
import de.selmerex.floatingstopwatch.util.CLOSE_NOTIFICATION_STOPWATCH_INTENT

abstract class NotificationService : Service() {

    companion object {
        val STOPWATCH_ID = "notification_stopwatch_id"
        val CHANNEL_ID = "notification_stopwatch"
        /**
         * The request codes are distinct because the four service intents differ only in extras.
         * Extras do not make PendingIntents distinct, so with FLAG_UPDATE_CURRENT a shared code
         * would let each button overwrite the previous one.
         */
        private const val PENDING_INTENT_PAUSE = 111
        private const val PENDING_INTENT_RESET = 112
        private const val PENDING_INTENT_CLOSE = 113
        private const val PENDING_INTENT_START = 114
        val EXTRA_STOPWATCH_ID = "stopwatch_id"
        val EXTRA_ACTION = "action"
        val ACTION_PAUSE = "pause"
        val ACTION_RESET = "reset"
        val ACTION_CLOSE = "close"
        val ACTION_START = "start"
        /**
         * All stopwatch notifications share this group key. GROUP_ID is the notification id of the
         * group summary.
         */
        private const val GROUP_KEY = "Notification Stopwatch"
        private const val GROUP_ID = 1193
    }

    private var stopwatchStorage: StopwatchStorage? = null
    /**
     * Wall-clock milliseconds at which timing began, moved back on resume. A value of 0 makes the
     * elapsed-time getters return 0.
     */
    private var startTime: Long = 0
    /**
     * Elapsed milliseconds saved by pause and used by start to resume. Stop sets it back to 0.
     */
    private var currentTime: Long = 0
    private var running = false
    private var notificationManager: NotificationManager? = null
    private var notificationStopwatch: NotificationStopwatch? = null
    /**
     * The no-argument Handler binds to the looper of the creating thread, so ticks run on that
     * thread. This is what lets the runnable set LiveData directly.
     */
    private var handler = Handler()
    private val binder = NotificationBinder()

    /**
     * Updated on every tick, pause and stop, so bound UI can mirror the notification.
     */
    val state = MutableLiveData<NotificationState>()

    /**
     * Used as the foreground and notification id, the storage key for the title, and the value
     * incoming action intents must match.
     */
    abstract fun getNotificationStopWatchId(): Int

    private val runnable = object : Runnable {

        // The state is computed before checking running. A tick that fires after pause still
        // publishes the final state but does not reschedule itself.
        override fun run() {
            val notificationState = getNotificationState()
            if (running) {
                showNotification(notificationState)
                handler.postDelayed(this, 1000)
            }

            state.value = notificationState
        }
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        stopwatchStorage = (applicationContext as App).stopwatchStorage
        // Loads the title shown in the notification once per service instance.
        notificationStopwatch =
            stopwatchStorage?.getNotification(getNotificationStopWatchId())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null && intent.hasExtra(EXTRA_ACTION)) {
            val event = intent.getStringExtra(EXTRA_ACTION)
            val stopwatchId =
                intent.getIntExtra(EXTRA_STOPWATCH_ID, -1)
            if (stopwatchId == getNotificationStopWatchId()) {
                if (event == ACTION_PAUSE) {
                    pause()
                } else if (event == ACTION_RESET) {
                    // Reset reuses stop: times are zeroed and the notification stays with a start
                    // button.
                    stop()
                } else if (event == ACTION_START) {
                    start()
                } else if (event == ACTION_CLOSE) {
                    // Stopping first cancels the tick loop, so no tick re-posts the notification
                    // after it is cancelled below.
                    stop()
                    // Stop the service
                    stopSelf()
                    // Remove the notifications
                    stopForeground(true)
                    // Cancel the persistent notifications
                    notificationManager?.cancel(getNotificationStopWatchId())
                    // Remove the group summary if no other notification stopwatch is running
                    if (!anyNotificationRunning(this)) {
                        notificationManager?.cancel(GROUP_ID)
                    }
                    // Notify that this notification has been closed
                    LocalBroadcastManager.getInstance(this).sendBroadcast(Intent(CLOSE_NOTIFICATION_STOPWATCH_INTENT)
                        .putExtra(STOPWATCH_ID, getNotificationStopWatchId()))
                }
            }
        }
        // Started without an action: launch as foreground
        else {
            // On Android O and later the channel must exist before startForeground posts the
            // notification. Re-creating an existing channel id does not duplicate it.
            createNotificationChannel()
            // Start a foreground service in order to keep the notifications alive
            startForeground(getNotificationStopWatchId(), getNotification(getNotificationState()))
            // Start the stopwatch immediately
            start()
        }
        // If the system restarts the service, the intent is null and the else branch runs, so
        // timing starts again from zero.
        return START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, getString(R.string.notification_stopwatch), NotificationManager.IMPORTANCE_DEFAULT)
            notificationManager?.createNotificationChannel(channel)
        }
    }

    /**
     * Builds the notification for the given state. Each button targets the class that
     * getClassForNotification maps this id to, carrying the id and action extras that
     * onStartCommand checks.
     */
    private fun getNotification(state: NotificationState): Notification {
        // Configure the main activity to be launched
        val tapIntent = Intent(this, MainActivity::class.java)
        val tapPending = PendingIntent.getActivity(this, 0, tapIntent, getPendingIntentFlag())
        // Configure the "Pause" button
        val pauseIntent = PendingIntent.getService(this, PENDING_INTENT_PAUSE, Intent(this,
            getClassForNotification(getNotificationStopWatchId())
        ).putExtra(EXTRA_STOPWATCH_ID, getNotificationStopWatchId())
            .putExtra(EXTRA_ACTION, ACTION_PAUSE), getPendingIntentFlag())
        // Configure the "Start" button
        val startIntent = PendingIntent.getService(this, PENDING_INTENT_START, Intent(this,
            getClassForNotification(getNotificationStopWatchId())
        ).putExtra(EXTRA_STOPWATCH_ID, getNotificationStopWatchId())
            .putExtra(EXTRA_ACTION, ACTION_START), getPendingIntentFlag())
        // Configure the "Reset" button
        val resetIntent = PendingIntent.getService(this, PENDING_INTENT_RESET, Intent(this,
            getClassForNotification(getNotificationStopWatchId())
        ).putExtra(EXTRA_STOPWATCH_ID, getNotificationStopWatchId())
            .putExtra(EXTRA_ACTION, ACTION_RESET), getPendingIntentFlag())
        // Configure the "Close" button
        val closeIntent = PendingIntent.getService(this, PENDING_INTENT_CLOSE, Intent(this,
            getClassForNotification(getNotificationStopWatchId())
        ).putExtra(EXTRA_STOPWATCH_ID, getNotificationStopWatchId())
            .putExtra(EXTRA_ACTION, ACTION_CLOSE), getPendingIntentFlag())

        // Build the notification with the notification builder
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(notificationStopwatch?.title)
            .setContentText(state.text)
            .setSmallIcon(R.drawable.ic_hourglass_empty)
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setContentIntent(tapPending)
            .setGroup(GROUP_KEY)
        // Show the pause button if the stopwatch is running
        if (state.running) {
            // Pause and start are mutually exclusive, so the notification always has three
            // actions.
            builder.addAction(R.drawable.ic_pause, this.getString(R.string.pause), pauseIntent)
        }
        // Show the start button if the stopwatch is not running
        else {
            builder.addAction(R.drawable.ic_start, this.getString(R.string.start), startIntent)
        }
        // Always show the reset and close buttons
        builder.addAction(R.drawable.ic_reset, this.getString(R.string.reset), resetIntent)
        builder.addAction(R.drawable.ic_close, this.getString(R.string.close), closeIntent)

        return builder.build()
    }

    /**
     * Notifying with the same id replaces the notification in place. A group summary is added only
     * on Android N and later, when more than one stopwatch notification is running.
     */
    private fun showNotification(notificationState: NotificationState) {
        // Update the existing notification
        notificationManager?.notify(getNotificationStopWatchId(), getNotification(notificationState))
        // If there are multiple notifications, add summary information for the group
        // (Devices running Android 7.0 and higher)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && notificationsRunning(
                this
            ) > 1) {
            // Create a notification builder to build the summary notification
            val groupBuilder = NotificationCompat.Builder(this,
                CHANNEL_ID
            )
                .setSmallIcon(R.drawable.ic_hourglass_empty)
                .setStyle(NotificationCompat.InboxStyle())
                .setGroup(GROUP_KEY)
                .setGroupSummary(true)
                .setAutoCancel(true)
            // Display the group summary notification
            notificationManager?.notify(GROUP_ID, groupBuilder.build())
        }
    }

    /**
     * The first tick comes one second after start. Example: paused with 65000 ms saved and resumed
     * at time T, startTime becomes T-65000, so the next tick shows 01:06.
     */
    fun start() {
        // A running stopwatch keeps its start time and its one tick loop.
        if (running) return
        if (currentTime > 0) {
            startTime = System.currentTimeMillis() - currentTime
        } else {
            startTime = System.currentTimeMillis()
        }
        running = true
        handler.postDelayed(runnable, 1000)
    }

    /**
     * Clearing startTime makes every getter return 0, so the notification shows 00:00 with a start
     * button.
     */
    fun stop() {
        running = false
        currentTime = 0
        startTime = 0
        handler.removeCallbacks(runnable)
        val notificationState = getNotificationState()
        showNotification(notificationState)
        state.value = notificationState
    }

    fun pause() {
        // A paused or reset stopwatch keeps its saved time and its shown state.
        if (!running) return
        running = false
        // Saves the elapsed time so start can continue from it. startTime stays unchanged.
        currentTime = System.currentTimeMillis() - startTime
        handler.removeCallbacks(runnable)
        val notificationState = getNotificationState()
        showNotification(notificationState)
        state.value = notificationState
    }

    /**
     * While running, this returns elapsed/100 mod 1000; for example 12345 ms gives 123. Otherwise
     * it returns 0.
     */
    fun getElapsedTimeMili() = if(running) (System.currentTimeMillis() - startTime) / 100 % 1000 else 0L

    /**
     * Elapsed 3725000 ms is 3725 s. Seconds give 3725 % 60 = 5, minutes give 62 % 60 = 2, and
     * hours give 1, displayed as 01:02:05.
     */
    fun getElapsedTimeSecs(): Long {
        if(startTime <= 0)  {
            return 0
        }

        return (System.currentTimeMillis() - startTime) / 1000 % 60
    }

    fun getElapsedTimeMin(): Long {
        if(startTime <= 0) {
            return 0
        }

        return (System.currentTimeMillis() - startTime) / 1000 / 60 % 60
    }

    fun getElapsedTimeHour(): Long {
        if(startTime <= 0) {
            return 0
        }

        // Hours are not wrapped, so the display can exceed two digits.
        return (System.currentTimeMillis() - startTime) / 1000 / 60 / 60
    }

    private fun getNotificationState(): NotificationState {
        val hours = getElapsedTimeHour()
        val minutes = getElapsedTimeMin()
        val secs = getElapsedTimeSecs()
        // The hour field is omitted until a full hour has elapsed.
        val timeString = if (hours == 0L) {
            String.format("%02d:%02d", minutes, secs)
        } else {
            String.format("%02d:%02d:%02d", hours, minutes, secs)
        }
        return NotificationState(getNotificationStopWatchId(), running, timeString)
    }

    inner class NotificationBinder : Binder() {

        fun getService(): NotificationService {
            return this@NotificationService
        }
    }

    /**
     * Every bind returns the same binder, which hands out this service instance.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return binder
    }

    override fun onDestroy() {
        // Stop posts a final notification, which the cancel below then removes.
        stop()
        notificationManager?.cancel(getNotificationStopWatchId())
        // When no stopwatch notification remains, cancelAll also clears the group summary.
        if (notificationsRunning(this) == 0) {
            notificationManager?.cancelAll()
        }
        super.onDestroy()
    }

    private fun getPendingIntentFlag(): Int {
        // Android 12 and later require a mutability flag. FLAG_IMMUTABLE only exists from API 23,
        // hence the version check.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
    }
}
