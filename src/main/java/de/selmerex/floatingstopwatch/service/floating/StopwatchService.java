/*
 * Shows one stopwatch as a floating overlay window plus a shared notification. onStartCommand
 * calls start once per instance, which builds the Stopwatch view, sizes it from screen width and
 * stored size, places it at its stored or stacked position and adds it to the window manager.
 * Touch drags the window and saves the drop point, a long press opens a quit dialog, and a
 * background loop relays out and redraws every 50 ms. onCreate must run first for services and
 * storages, and subclasses set the id there. The static quitDialogActive flag limits all instances
 * to one quit dialog.
 */
package de.selmerex.floatingstopwatch.service.floating;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import de.selmerex.floatingstopwatch.R;
import de.selmerex.floatingstopwatch.application.App;
import de.selmerex.floatingstopwatch.main.MainActivity;
import de.selmerex.floatingstopwatch.main.Stopwatch;
import de.selmerex.floatingstopwatch.service.ServiceUtilKt;
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage;
import de.selmerex.floatingstopwatch.storage.StopwatchStorage;
import de.selmerex.floatingstopwatch.util.ConstKt;

public abstract class StopwatchService extends Service {

    private static final String TAG = "StopwatchService";

    static final String CHANNEL_ID = "floating_stopwatch";
    static final String STOPWATCH_ID = "floating_stopwatch_id";
    /**
     * One id for every instance, so all stopwatches share a single notification, which each first
     * start reposts.
     */
    public static final int NOTIFICATION_ID = 123;

    /**
     * Static, so it is shared by every stopwatch service instance; while true, no further quit
     * dialog opens in any of them.
     */
    private static boolean quitDialogActive;

    private NotificationManager notificationManager;
    private GlobalSettingsStorage globalSettingsStorage;
    private StopwatchStorage stopwatchStorage;

    private View quitDialog;
    private View onboardingDialog;
    private Stopwatch stopwatch;

    protected WindowManager windowManager;
    /**
     * ARGB colors: opaque light grey while being dragged, translucent white at rest.
     */
    int stopwatchMoveColor = 0xffeeeeee;
    int stopwatchDefaultColor = 0x66ffffff;
    /**
     * Width-to-height ratio; calcAspectRatio overwrites it before every division by it in this
     * class.
     */
    float aspectratio = 3.24f;

    /**
     * Zero until a subclass calls setStopwatchId in onCreate; start copies it into the Stopwatch,
     * and it selects the default stacking slot.
     */
    private int stopwatchId = 0;

    /**
     * Set once a move exceeds 10 px and cleared on release; a long press while it is set opens no
     * quit dialog.
     */
    private boolean dragging = false;

    /**
     * Written on the main thread and read by the refresh thread, hence volatile; clearing it ends
     * the refresh loop.
     */
    protected volatile boolean started = false;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Fallback start time when the intent or its extras are missing; the null dereference is
        // caught below and the current time kept.
        long offset = System.currentTimeMillis();
        try {
            Bundle extras = intent.getExtras();
            offset = extras.getLong("TIME");
        } catch (Exception ignored) {
            Log.d(TAG, "Failed to read service extras");
        }
        try {
            // Repeated start commands to a running instance add no second overlay and repost no
            // notification.
            if (!isStarted()) {
                start(offset);
                runAsForeground();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The system may restart a sticky service with a null intent, which the fallback above
        // covers.
        return START_STICKY;
    }

    private boolean isStarted() {
        return this.started;
    }

    /**
     * Posts the running notification under the shared id; tapping it opens MainActivity.
     */
    private void runAsForeground() {
        createNotificationChannel();

        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                notificationIntent, getPendingIntentFlag());

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.is_running))
                .setContentIntent(pendingIntent)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .build();

        notificationManager.notify(NOTIFICATION_ID, notification);
    }

    /**
     * FLAG_IMMUTABLE exists from API 23 and Android 12 requires a mutability flag; UPDATE_CURRENT
     * refreshes the extras of an existing pending intent.
     */
    private int getPendingIntentFlag() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        } else {
            return PendingIntent.FLAG_UPDATE_CURRENT;
        }
    }

    /**
     * Channels exist only from API 26; creating the same id again still leaves a single channel.
     */
    private void createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.floating),
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }


    /**
     * Fills params.x and params.y from the stored config; when the stored x is negative it uses a
     * 20 px margin and a slot stacked by id.
     */
    public WindowManager.LayoutParams getXYCoordinate(WindowManager.LayoutParams params) {
        int margin = 20;
        int spacing = 20;

        int width = getWidth();
        this.calcAspectRatio();
        int height = (int) (width / this.aspectratio);
        // Stack stopwatches vertically by id when no position is stored
        int baseY = ((this.stopwatchId - 1) * (height + spacing)) + spacing;
        if (this.stopwatch.getStopwatchConfig().getXPosition() < 0) {
            params.x = margin;
        } else {
            params.x = this.stopwatch.getStopwatchConfig().getXPosition();
        }
        if (this.stopwatch.getStopwatchConfig().getXPosition() < 0) {
            params.y = baseY;
        } else {
            params.y = this.stopwatch.getStopwatchConfig().getYPosition();
        }
        return params;
    }

    /**
     * Writes the dropped position into the config and saves it, so the next start reuses it
     * through getXYCoordinate.
     */
    public void setXYCoordinate(WindowManager.LayoutParams params) {
        this.stopwatch.getStopwatchConfig().setXPosition(params.x);
        this.stopwatch.getStopwatchConfig().setYPosition(params.y);
        this.stopwatchStorage.save(stopwatch.getStopwatchConfig());
    }

    /**
     * Width is the screen width times (size + 5) percent, e.g. 1080 px at size 20 gives 1080 * 25
     * / 100 = 270; any exception, such as before start has created the stopwatch, yields 0.
     */
    public int getWidth() {
        int width = 0;
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            this.windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int screenWidth = displayMetrics.widthPixels;
            width = (screenWidth * (this.stopwatch.getStopwatchConfig().getSize() + 5)) / 100;
        } catch (Exception e) {
            e.getMessage();
        }
        return width;
    }

    /**
     * Must be called before onStartCommand reaches start, since start copies the id into the
     * Stopwatch and into the stacking slot.
     */
    public void setStopwatchId(int stopwatchId) {
        this.stopwatchId = stopwatchId;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // start, touch handling and onDestroy use these, so onCreate must come first; the cast
        // requires the application to be App.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        globalSettingsStorage = ((App) getApplicationContext()).getGlobalSettingsStorage();
        stopwatchStorage = ((App) getApplicationContext()).getStopwatchStorage();
    }

    public void start(long startTime) {
        // Set first so the refresh loop started below keeps running and later start commands are
        // ignored.
        started = true;

        stopwatch = new Stopwatch(this);
        stopwatch.setStopwatchId(stopwatchId);
        // A long press asks to close this stopwatch through the quit dialog.
        stopwatch.setOnLongClickListener(view ->{
            stopCurrentStopwatchService();
            return true;
        });
        stopwatch.start(startTime);
        stopwatch.setColor(stopwatchDefaultColor);

        WindowManager.LayoutParams params;
        // The overlay window type differs from API 26 on; the flags and pixel format are
        // identical.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                    PixelFormat.TRANSLUCENT);
        }
        // x and y are offsets from the top-left corner.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        // Position first, then size; this params object is the one the refresh loop and touch
        // listener later mutate.
        getXYCoordinate(params);
        int width = getWidth();
        params.width = width;
        calcAspectRatio();
        params.height = (int) (width / aspectratio);
        windowManager.addView(stopwatch, params);
        // The loop holds this params, so positions set by dragging persist through each relayout.
        startRefreshLoop(params);
        try {
            stopwatch.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;
                // Aliases the window's params, so drag updates are seen by the refresh loop too.
                private WindowManager.LayoutParams paramsF = params;

                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int action = motionEvent.getAction();
                    // Only DOWN, UP and MOVE are handled; all other actions are ignored.
                    if (action != MotionEvent.ACTION_DOWN) {
                        if (action != MotionEvent.ACTION_UP) {
                            // The lock is read from global settings on every event, so toggling it
                            // applies without a restart; when locked, DOWN, MOVE and UP are all
                            // ignored.
                            if (action == MotionEvent.ACTION_MOVE && !isPositionLocked()) {
                                stopwatch.setColor(stopwatchMoveColor);
                                // New position is the window origin at DOWN plus the raw finger
                                // offset, e.g. x 20 with a touch moving from 100 to 160 gives 80.
                                this.paramsF.x = this.initialX + ((int) (motionEvent.getRawX() - this.initialTouchX));
                                this.paramsF.y = this.initialY + ((int) (motionEvent.getRawY() - this.initialTouchY));

                                // The x and y distances are added, so any move of more than 10 px
                                // counts as dragging.
                                int moveDistance = (int) (Math.abs(motionEvent.getRawX() - this.initialTouchX) + Math.abs(motionEvent.getRawY() - this.initialTouchY));
                                // e.g. dx 6 and dy 5 sum to 11, which sets dragging.
                                if (moveDistance > 10) {
                                    setDragging(true);
                                }

                                // Size is recomputed during the move so size or hours changes stay
                                // applied.
                                int width = getWidth();
                                this.paramsF.width = width;
                                calcAspectRatio();
                                this.paramsF.height = (int) (width / aspectratio);
                                windowManager.updateViewLayout(stopwatch, this.paramsF);
                            }
                        } else if (!isPositionLocked()) {
                            stopwatch.setColor(stopwatchDefaultColor);
                            this.paramsF.x = this.initialX + ((int) (motionEvent.getRawX() - this.initialTouchX));
                            this.paramsF.y = this.initialY + ((int) (motionEvent.getRawY() - this.initialTouchY));

                            // Only the release point is persisted, not every move step.
                            setXYCoordinate(this.paramsF);

                            windowManager.updateViewLayout(stopwatch, this.paramsF);

                            // Cleared on release so a later long press without movement can open
                            // the quit dialog.
                            setDragging(false);
                        }
                    } else if (!isPositionLocked()) {
                        this.initialX = this.paramsF.x;
                        this.initialY = this.paramsF.y;
                        this.initialTouchX = motionEvent.getRawX();
                        this.initialTouchY = motionEvent.getRawY();
                    }
                    // Returning false lets the view keep its own handling, which is what still
                    // detects the long press.
                    return false;
                }
            });
        } catch (Exception e) {
            Log.e("exception", "yes");
        }
    }

    private void stopCurrentStopwatchService() {
        // Skipped while dragging, so a long press that moved the window does not prompt, and while
        // any instance shows a dialog.
        if (!isDragging() && !quitDialogActive) {

            quitDialog = LayoutInflater.from(this).inflate(R.layout.quit_dialog, null);
            WindowManager.LayoutParams params;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            } else {
                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                        PixelFormat.TRANSLUCENT);
            }
            // Centered on screen, unlike the stopwatch, which uses top-left offsets.
            params.gravity = Gravity.CENTER;
            windowManager.addView(quitDialog, params);

            quitDialogActive = true;

            Button quitDialogCancelButton = quitDialog.findViewById(R.id.quitdialogCancelButton);
            quitDialogCancelButton.setOnClickListener(view -> {
               windowManager.removeView(quitDialog);
               quitDialogActive = false;
            });

            Button quitDialogOKButton = quitDialog.findViewById(R.id.quitdialogOKButton);
            quitDialogOKButton.setOnClickListener(view -> {
                windowManager.removeView(quitDialog);
                quitDialogActive = false;

                // stopSelf leads to onDestroy, which removes the stopwatch window; the broadcast
                // carries this id so receivers can tell which stopwatch closed.
                stopSelf();
                LocalBroadcastManager.getInstance(this)
                        .sendBroadcast(new Intent(ConstKt.CLOSE_FLOATING_STOPWATCH_INTENT)
                                .putExtra(STOPWATCH_ID, stopwatchId));
            });
        }
    }

    private void setDragging(boolean dragging) {
        this.dragging = dragging;
    }

    private boolean isDragging() {
        return this.dragging;
    }

    /**
     * Polls every 50 ms on a background thread and posts a relayout to the main thread, until
     * onDestroy clears started.
     */
    private void startRefreshLoop(final WindowManager.LayoutParams params) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                while (started) {
                    // Written before the sleep on every pass while the loop runs.
                    Singleton.now = System.currentTimeMillis();
                    try {
                        Thread.sleep(50L);
                    } catch (InterruptedException e) {
                    }
                    // View updates must happen on the main thread, so each pass posts the relayout
                    // there instead of calling it directly.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            try {
                                // A post that runs after onDestroy removed the view throws from
                                // updateViewLayout, and this catch ignores it.
                                refreshStopwatch(params);
                            } catch (Exception e) {
                            }
                        }
                    });
                }
            }
        });
        t.setPriority(Thread.MAX_PRIORITY);
        t.start();
    }

    /**
     * Recomputes the size each tick so changes to the stored size or hours setting apply live,
     * then invalidate forces a redraw.
     */
    public void refreshStopwatch(WindowManager.LayoutParams params) {
        int width = getWidth();
        params.width = width;
        this.calcAspectRatio();
        params.height = (int) (width / aspectratio);

        windowManager.updateViewLayout(stopwatch, params);
        stopwatch.invalidate();
    }

    private boolean isPositionLocked() {
        return this.globalSettingsStorage.lockPosition();
    }

    /**
     * Showing hours needs a wider shape: 3.12 with hours, 2.84 without, e.g. width 270 gives
     * height 86 or 95.
     */
    private void calcAspectRatio() {
        if (this.stopwatch.getStopwatchConfig().getShowHours()) {
            this.aspectratio = 3.12f;
        } else {
            this.aspectratio = 2.84f;
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first so the refresh thread exits at its next check.
        started = false;
        try {
            if (this.stopwatch != null) {
                this.windowManager.removeView(this.stopwatch);
            }
            if (this.onboardingDialog != null) {
                this.windowManager.removeView(this.onboardingDialog);
            }
            // A quit dialog still open is closed with its service, so later ones can open; one
            // already closed is no longer attached and throws before the shared flag is touched.
            if (this.quitDialog != null) {
                this.windowManager.removeView(this.quitDialog);
                quitDialogActive = false;
            }
        } catch (Exception e) {
        }
        // The notification is shared, so it is cancelled only when the helper reports no floating
        // stopwatch still running.
        if (!ServiceUtilKt.anyFloatingRunning(this)) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Clients cannot bind; the service is driven only by start commands.
        return null;
    }
}
