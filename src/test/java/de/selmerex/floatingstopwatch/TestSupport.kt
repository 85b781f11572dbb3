package de.selmerex.floatingstopwatch

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.firebase.analytics.FirebaseAnalytics
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.MainActivity
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.time.Duration

/**
 * The cast holds only while the manifest names App as the application.
 */
fun app(): App = RuntimeEnvironment.getApplication() as App

/** Runs the main looper on for the given time, so posted and delayed work and layout happen. */
fun idle(millis: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

fun launchMain(): MainActivity {
    val context: Context = app()
    val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
    // Idling after setup lets posted work, such as binding the list, finish before tests look at
    // the screen.
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
}

/** What the system would report as this app's running services. */
fun setRunningServices(vararg classes: Class<*>) {
    val manager = app().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Replaces the whole list, so a call with no classes reports that no service runs.
    shadowOf(manager).setServices(classes.map { cls ->
        ActivityManager.RunningServiceInfo().apply { service = ComponentName(app(), cls) }
    })
}

/**
 * Fails when no view holder is bound at that position, for example when the row is not laid out.
 */
fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

/** A loaded native ad, as the ad SDK would hand one to the lists. */
fun nativeAd(headline: String) = object : NativeAd() {
    override val headline = headline
    override val body = "Body"
    override val callToAction = "Go"
    override val images = emptyList<Image>()
}

/**
 * Each call takes the next start off the queue, so a second call returns null unless another
 * activity was started.
 */
fun nextStartedActivity(): Intent? = shadowOf(app()).nextStartedActivity

/** Every event that reached FirebaseAnalytics, with its parameters. */
@Implements(FirebaseAnalytics::class)
class ShadowFirebaseAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle?) {
        events.add(name to params)
    }

    companion object {
        private val recorded = mutableListOf<Pair<String, Bundle?>>()
        private var recordedFor: App? = null

        /** The events of the current test's app. */
        val events: MutableList<Pair<String, Bundle?>>
            get() {
                // Each test gets a new App. The shared list is cleared the first time it is used
                // under a new one, so events from an earlier test never show up.
                if (recordedFor !== app()) recorded.clear().also { recordedFor = app() }
                return recorded
            }

        fun names() = events.map { it.first }
    }
}
