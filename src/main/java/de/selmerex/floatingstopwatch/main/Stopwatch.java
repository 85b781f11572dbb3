/*
 * A floating stopwatch view that draws either a count-up timer or a countdown as outlined, glowing
 * text on a rounded background. Callers must call setStopwatchId before start, and start before
 * the first draw, because start creates the paints and updatePaintFont reads the config. A single
 * tap toggles pause through startPause and endPause, and a double tap zeroes all timing fields.
 * Each onDraw recomputes elapsedTime from the clock, sizes the text to the view width, draws it
 * and, for countdowns, detects the finish. Timing lives in instance fields, while the running
 * state and the timer's start value are also written to the StopwatchConfig held in
 * stopwatchConfig.
 */
package de.selmerex.floatingstopwatch.main;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import de.selmerex.floatingstopwatch.application.App;
import de.selmerex.floatingstopwatch.service.floating.Singleton;
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage;
import de.selmerex.floatingstopwatch.util.Colors;
import de.selmerex.floatingstopwatch.util.DoubleClickListener;
import de.selmerex.floatingstopwatch.util.ExtKt;
import de.selmerex.floatingstopwatch.util.countdown.TimePreference;

import java.util.Hashtable;
import java.util.concurrent.TimeUnit;

public class Stopwatch extends View {

    private Paint backgroundRectPaint;
    private Paint stopwatchTextPaint;

    private Paint stopwatchTextBorderPaint;
    private Paint stopwatchTextShadowPaint;

    /**
     * Corner radius of the background rectangle; start replaces it with ExtKt.getToPx(4).
     */
    private int roundPx = 8;
    /**
     * ARGB colour kept in a long; drawBackground casts it to int, which keeps the low 32 bits.
     */
    private long color = 0x66FFFFFFL;
    /**
     * Starts paused, so nothing advances until the first endPause.
     */
    private boolean pause = true;
    private long pauseStart = 0;
    private long pauseTime = 0;
    /**
     * For the count-up timer this holds milliseconds shown since the start; for a countdown it
     * holds the milliseconds remaining, frozen while paused.
     */
    private long elapsedTime = 0;
    private long startTime = 0;
    /**
     * Absolute time in milliseconds when the countdown ends; 0 means no countdown is in progress.
     */
    private long finishTime = 0;
    private StopwatchConfig stopwatchConfig;
    /**
     * Maps "width_showHours" keys to the fitted font size, so the fitting loop in getFontSize can
     * reuse a result.
     */
    private Hashtable<String, Integer> fontSizeCache = new Hashtable<>();
    private GlobalSettingsStorage globalSettingsStorage = ((App) getContext().getApplicationContext()).getGlobalSettingsStorage();


    private Typeface typeFaceRoboto, typeFaceDigit;


    public Stopwatch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // If an asset fails to load, the stack trace is shown as a toast and the typeface stays
        // null.
        try {
            // Get the custom fonts
            typeFaceRoboto = Typeface.createFromAsset(context.getAssets(), "Roboto-Bold.ttf");
            typeFaceDigit = Typeface.createFromAsset(context.getAssets(), "digital-7_mono.ttf");

        } catch (Exception e) {
            Toast.makeText(context, Log.getStackTraceString(e), Toast.LENGTH_LONG).show();
        }
    }

    public Stopwatch(Context context) {
        this(context, null);
    }

    public Stopwatch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StopwatchConfig getStopwatchConfig() {
        return stopwatchConfig;
    }

    public void start(long now) {

        // The view is rendered on a software layer.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        roundPx = ExtKt.getToPx(4);

        backgroundRectPaint = new Paint();
        stopwatchTextPaint = new Paint();

        stopwatchTextBorderPaint = new Paint();
        stopwatchTextShadowPaint = new Paint();
        // Needs stopwatchConfig already set by setStopwatchId, because it reads the digit-style
        // flag.
        updatePaintFont();

        setOnClickListener(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {

                // A single tap toggles: running pauses at the current time, paused resumes.
                if (!pause) {
                    startPause(System.currentTimeMillis());
                } else {
                    endPause(System.currentTimeMillis());
                }
            }

            @Override
            public void onDoubleClick(View v) {
                // Resets every timing field, so the next resume treats a countdown as fresh
                // (finishTime 0) and the timer as starting from zero.
                pause = true;
                pauseTime = 0;
                pauseStart = 0;
                elapsedTime = 0;
                startTime = 0;
                finishTime = 0;
            }
        });

        setLongClickable(true);

        manageScreenOn();
    }

    public void startPause(long now) {
        pause = true;
        // Recorded so endPause can tell a resumed countdown from a fresh one and measure the pause
        // length for the timer.
        pauseStart = now;
        stopwatchConfig.setState(StopwatchState.Stopped.INSTANCE);
    }

    public void endPause(long now) {
        // Resuming twice has no effect, so the pause time is not counted again.
        if (!pause) return;

        pause = false;
        startTime = now;

        // A fresh countdown takes the full interval from getCountdownInterval; one resumed after a
        // pause ends at now plus the remaining time saved in elapsedTime (e.g. 42,000 ms left
        // gives now + 42,000), and pauseStart is cleared so the next fresh start is not mistaken
        // for a resume.
        if (stopwatchConfig.isCountDown()) {

            //set finish time on the start of countdown
            if (finishTime == 0)
                finishTime = System.currentTimeMillis() + getCountdownInterval();

            //calculate new finish time, after countdown was paused
            if (pauseStart > 0) {
                finishTime = System.currentTimeMillis() + elapsedTime;
                pauseStart = 0;
            }

        } else {
            //Calculates total pause-time
            pauseTime += (now - pauseStart) / 2;
            // The Started state carries pauseTime, and drawTimer reads its start time back from
            // this state.
            stopwatchConfig.setState(new StopwatchState.Started(pauseTime));
        }

    }

    public void setStopwatchId(int id) {
        // Looks the config up by id in the application's stopwatch storage.
        stopwatchConfig = ((App) getContext().getApplicationContext()).getStopwatchStorage().get(id);
    }


    private void manageScreenOn() {

        // Runs on every draw, so a change to the global keep-screen-on setting takes effect at the
        // next redraw.
        if (globalSettingsStorage.keepScreenOn()) {
            setKeepScreenOn(true);
        } else {
            setKeepScreenOn(false);
        }
    }

    public void setColor(long color) {
        this.color = color;
    }

    public long getColor() {
        return this.color;
    }

    private void updatePaintFont() {
        boolean useDigitFont = stopwatchConfig.getUseDigitStyle();

        stopwatchTextPaint.setAntiAlias(true);
        stopwatchTextBorderPaint.setAntiAlias(true);
        stopwatchTextShadowPaint.setAntiAlias(true);

        stopwatchTextBorderPaint.setStyle(Paint.Style.STROKE);
        // The black stroke paint outlines the glyphs drawn by the fill paint.
        stopwatchTextBorderPaint.setStrokeWidth(3);

        if (!useDigitFont) {
            stopwatchTextPaint.setTypeface(typeFaceRoboto);
            stopwatchTextBorderPaint.setTypeface(typeFaceRoboto);
            stopwatchTextShadowPaint.setTypeface(typeFaceRoboto);
        } else {
            stopwatchTextPaint.setTypeface(typeFaceDigit);
            stopwatchTextBorderPaint.setTypeface(typeFaceDigit);
            stopwatchTextShadowPaint.setTypeface(typeFaceDigit);
        }

        try {
            int shadowColor;

            // The glow colour follows the state: the running palette while running, the pause
            // palette while paused.
            if (!pause)
                shadowColor = getShadowRunningColor();
            else
                shadowColor = getShadowPauseColor();

            // With no configured text colour the text is white.
            stopwatchTextPaint.setColor(stopwatchConfig.getTextColor() != null ? stopwatchConfig.getTextColor() : Color.WHITE);
            stopwatchTextBorderPaint.setColor(Color.BLACK);
            stopwatchTextShadowPaint.setColor(shadowColor);
            float textSize = stopwatchTextBorderPaint.getTextSize();
            // The glow radius grows with text size, e.g. size 60 gives 2 + 60/20 = 5 pixels.
            stopwatchTextShadowPaint.setShadowLayer(2 + textSize / 20F, 0, 0, shadowColor);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Paints are rebuilt before each frame, so config changes show on the next draw.
        super.onDraw(canvas);
        manageScreenOn();
        updatePaintFont();

        drawBackground(canvas);

        if (stopwatchConfig.isCountDown())
            drawCountdown(canvas);
        else
            drawTimer(canvas);

    }

    /**
     * Draws the timer with milliseconds on canvas.
     *
     * @param canvas current {@link Canvas} context.
     */
    private void drawTimer(Canvas canvas) {

        // Only a Started state supplies a start time; any other state resets it to 0.
        if (stopwatchConfig.getState() instanceof StopwatchState.Started)
            startTime = ((StopwatchState.Started) stopwatchConfig.getState()).getStartTime();
        else
            startTime = 0;

        if (!pause) {
            // Reads the current time from Singleton.now, subtracts the start time and pauseTime,
            // and clamps negative results to 0.
            elapsedTime = Singleton.now - startTime - pauseTime;
            elapsedTime = Math.max(elapsedTime, 0);
        }

        String[] time = getTimer(elapsedTime);

        int margin = canvas.getWidth() / 10;
        int textWidth = canvas.getWidth();

        boolean showMilliseconds = stopwatchConfig.getShowMilliseconds();

        // Two extra digits reserve room for the hundredths so the font size accounts for them.
        String text = time[0] + (showMilliseconds ? "00" : "");

        int fontSize = getFontSize(textWidth, margin, text);

        stopwatchTextPaint.setTextSize(fontSize);
        stopwatchTextBorderPaint.setTextSize(fontSize);
        stopwatchTextShadowPaint.setTextSize(fontSize);

        color = getColorByState();

        int secondsWidth = (int) stopwatchTextPaint.measureText(time[0]);
        // Drawn in order glow, outline, fill, so the fill ends up on top.
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextShadowPaint);
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextBorderPaint);
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextPaint);


        if (showMilliseconds) {

            // Hundredths use two thirds of the main size, e.g. 60 gives 40, and sit right after
            // the measured width of the main text.
            int milliFontSize = (fontSize * 2) / 3;

            stopwatchTextPaint.setTextSize(milliFontSize);
            stopwatchTextBorderPaint.setTextSize(milliFontSize);
            stopwatchTextShadowPaint.setTextSize(milliFontSize);

            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextShadowPaint);
            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextBorderPaint);
            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextPaint);
        }


    }


    private void drawCountdown(Canvas canvas) {

        if (!pause) {
            // Remaining time is the finish time minus now, and becomes negative once the finish
            // passes; getTimer clamps negative parts to 0.
            elapsedTime = finishTime - System.currentTimeMillis();
        }

        String[] time = getTimer(elapsedTime);

        // Integer division happens before the float conversion, so a width of 505 gives a margin
        // of 50.0.
        float margin = canvas.getWidth() / 10;
        int textWidth = canvas.getWidth();

        boolean showMilliseconds = stopwatchConfig.getShowMilliseconds();

        String text = time[0] + (showMilliseconds ? "00" : "");

        int fontSize = getFontSize(textWidth, (int) margin, text);

        stopwatchTextPaint.setTextSize(fontSize);
        stopwatchTextBorderPaint.setTextSize(fontSize);
        stopwatchTextShadowPaint.setTextSize(fontSize);

        color = getColorByState();

        int secondsWidth = (int) stopwatchTextPaint.measureText(time[0]);
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextShadowPaint);
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextBorderPaint);
        canvas.drawText(time[0], margin, canvas.getHeight() - margin, stopwatchTextPaint);


        if (showMilliseconds) {

            int milliFontSize = (fontSize * 2) / 3;

            stopwatchTextPaint.setTextSize(milliFontSize);
            stopwatchTextBorderPaint.setTextSize(milliFontSize);
            stopwatchTextShadowPaint.setTextSize(milliFontSize);

            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextShadowPaint);
            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextBorderPaint);
            canvas.drawText(time[1], margin + secondsWidth, canvas.getHeight() - margin, stopwatchTextPaint);
        }

        // Finish handling: stops, clears finishTime, optionally vibrates, and when repeating calls
        // endPause, which sees finishTime 0 and starts a new full interval.
        if (!pause && finishTime != 0 && System.currentTimeMillis() >= finishTime) {
            pause = true;
            stopwatchConfig.setState(StopwatchState.Stopped.INSTANCE);
            finishTime = 0;
            if (stopwatchConfig.getVibrateCountDown())
                vibrate();
            if (stopwatchConfig.getRepeatCountDown())
                endPause(System.currentTimeMillis());
        }
    }

    private void vibrate() {
        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a one-shot effect of 800 ms at amplitude 100 is used; older versions
            // use the plain 800 ms call.
            v.vibrate(VibrationEffect.createOneShot(800, 100));
        } else {
            v.vibrate(800);
        }
    }

    private long getCountdownInterval() {
        // Falls back to DEFAULT_COUNTDOWN when no interval is set.
        String lengthHMS = (stopwatchConfig.getCountdownInterval() != null ? stopwatchConfig.getCountdownInterval() : StopwatchConfigKt.DEFAULT_COUNTDOWN);
        int hours = TimePreference.getHour(lengthHMS);
        int minutes = TimePreference.getMinute(lengthHMS);
        int seconds = TimePreference.getSecond(lengthHMS);

        // Each int is multiplied by a long, so the sum is computed in long; e.g. 1 h 30 min 0 s
        // gives 3,600,000 + 1,800,000 = 5,400,000 ms.
        return hours * TimeUnit.HOURS.toMillis(1) + minutes * TimeUnit.MINUTES.toMillis(1) + seconds * TimeUnit.SECONDS.toMillis(1);
    }


    /**
     * Calculates font size and caches it.
     *
     * @param textWidth width of text.
     * @param margin    margin width.
     * @param text      text to display.
     * @return already cached font size or calculated.
     */
    private int getFontSize(int textWidth, int margin, String text) {

        String cachekey = textWidth + "_" + stopwatchConfig.getShowHours();

        if (fontSizeCache.get(textWidth) != null) {
            int value = fontSizeCache.get(cachekey);
            if (value > 0) return value;
        }

        int fontSize = 10;

        // Text must fit within the width minus a margin on each side, e.g. 500 − 2·50 = 400
        // pixels.
        float textLimit = textWidth - margin * 2;

        // Grows the size from 12 in steps of 2 until the measured text reaches the limit, then
        // returns one less; if 62 is the first size that reaches 400 pixels, 61 is cached and
        // returned.
        do {
            fontSize += 2;
            stopwatchTextPaint.setTextSize(fontSize);
            stopwatchTextBorderPaint.setTextSize(fontSize);
            stopwatchTextShadowPaint.setTextSize(fontSize);
        } while (stopwatchTextPaint.measureText(text) < textLimit);

        fontSizeCache.put(cachekey, fontSize - 1);

        return fontSize - 1;
    }


    private void drawBackground(Canvas canvas) {

        Rect rect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

        RectF rectF = new RectF(rect);

        // The background colour comes from the state, so running and paused stopwatches get
        // different backgrounds.
        backgroundRectPaint.setAntiAlias(true);

        canvas.drawARGB(0, 0, 0, 0);

        color = getColorByState();

        backgroundRectPaint.setColor((int) color);
        canvas.drawRoundRect(rectF, roundPx, roundPx, backgroundRectPaint);
    }

    private int getColorByState() {
        int color = 0;
        try {
            // Any exception while reading the config leaves 0, a fully transparent colour.
            color = (!pause ? stopwatchConfig.getRunColor() : stopwatchConfig.getPauseColor());
        } catch (Exception e) {
            e.getMessage();
        }

        return color;
    }

    private int getShadowRunningColor() {
        // The shadow palette is indexed by id − 1, so id 1 takes the first entry.
        return Color.parseColor(Colors.getShadowRunningColors()[stopwatchConfig.getId() - 1]);
    }

    private int getShadowPauseColor() {
        return Color.parseColor(Colors.getShadowPauseColors()[stopwatchConfig.getId() - 1]);
    }

    /**
     * Splits time into hours, minutes, seconds and hundredths of a second to display on stopwatch.
     *
     * @param elapsed time in milliseconds to represent on stopwatch.
     * @return result array with two time informations: 0 - hours, minutes and seconds,
     * 1 - hundredths of a second.
     */
    private String[] getTimer(long elapsed) {
        String lengthHMS = (stopwatchConfig.getCountdownInterval() != null ? stopwatchConfig.getCountdownInterval() : StopwatchConfigKt.DEFAULT_COUNTDOWN);

        // A countdown shows hours only if its configured interval has hours; the timer uses the
        // showHours setting.
        boolean showHours = stopwatchConfig.isCountDown() ? (TimePreference.getHour(lengthHMS) > 0) : stopwatchConfig.getShowHours();

        // Hours wrap modulo 99; e.g. 3,723,456 ms gives 01:02:03 with hundredths :45, since 456/10
        // = 45.
        int hour = (int) ((elapsed / 3600000 % 99));
        // Negative remaining time in a countdown, e.g. −500 ms, gives 0 for every part, because
        // Java's remainder keeps the sign and each part is clamped.
        if (hour < 0) hour = 0;

        int minute = (int) ((elapsed / 60000) % 60);
        if (minute < 0) minute = 0;

        int seconds = (int) ((elapsed / 1000) % 60);
        if (seconds < 0) seconds = 0;

        int milliseconds = (int) ((elapsed % 1000) / 10);
        if (milliseconds < 0) milliseconds = 0;

        String[] result = new String[2];

        if (showHours) {
            result[0] = String.format("%02d:%02d:%02d", hour, minute, seconds);
        } else {
            result[0] = String.format("%02d:%02d", minute, seconds);
        }
        result[1] = String.format(":%02d", milliseconds);

        return result;
    }
}
