/*
 * Robolectric tests of MainActivity: starting it from the package's launcher intent, rebuilding it
 * with recreate(), and showing an interstitial at most once. Each test drives the activity through
 * Robolectric's controller, lets queued main-looper work run, and then checks views, fragments or
 * stored settings. The interstitial test sets the private field interstitialAd by reflection, so
 * renaming that field breaks it.
 */
package de.selmerex.floatingstopwatch.main

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.preference.PreferenceManager
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.main.notification.NotificationsFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    @Test
    fun startsThroughTheLauncherWithBothTabsAndFiveFloatingStopwatches() {
        val context: Context = RuntimeEnvironment.getApplication()
        // The intent comes from the package manager, so this checks the manifest's launcher entry;
        // the !! fails the test if the package has none.
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // The main looper is drained so the list has bound its rows. childCount counts only
        // attached row views, so all five names below must be laid out.
        shadowOf(Looper.getMainLooper()).idle()

        val tabs = activity.findViewById<BottomNavigationView>(R.id.nav_view).menu
        assertEquals(listOf(R.id.navigation_floating, R.id.navigation_notification),
            (0 until tabs.size()).map { tabs.getItem(it).itemId })
        val list = activity.findViewById<RecyclerView>(R.id.stopwatchList)
        val names = (0 until list.childCount).map {
            list.getChildAt(it).findViewById<TextView>(R.id.stopwatchName).text.toString()
        }
        assertEquals((1..5).map { "Stopwatch $it" }, names)
    }

    @Test
    fun recreatingKeepsOneOfEachTabAndTheTabsStillSwitch() {
        // recreate() destroys the activity and builds a new one from its saved state; exactly one
        // fragment of each type must remain.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup().recreate()
        idle()
        val activity = controller.get()
        val fragments = activity.supportFragmentManager.fragments
        assertEquals(1, fragments.filterIsInstance<FloatingStopwatchFragment>().size)
        assertEquals(1, fragments.filterIsInstance<NotificationsFragment>().size)

        activity.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notification
        idle()
        // isShown is true only when the view and all its ancestors are visible, so this also
        // proves the stopwatch list was hidden.
        assertTrue(activity.findViewById<View>(R.id.notificationList).isShown)
        assertFalse(activity.findViewById<View>(R.id.stopwatchList).isShown)
    }

    @Test
    fun anInterstitialIsShownOnceAndAShownOneIsNotCountedAgain() {
        val activity = launchMain()
        var shows = 0
        // Replaces the loaded ad with a stub whose show() only counts calls.
        MainActivity::class.java.getDeclaredField("interstitialAd").apply { isAccessible = true }
            .set(activity, object : InterstitialAd() { override fun show(activity: Activity) { shows++ } })
        activity.showInterstitial()
        assertEquals(1, shows)
        assertFalse(app().globalSettingsStorage.canShowInterstitial())

        // Clearing the stored timestamp makes canShowInterstitial true again, yet the same ad must
        // not show twice, and that second call must not store a new timestamp.
        PreferenceManager.getDefaultSharedPreferences(app()).edit().putLong("last_interstitial_timestamp", 0).commit()
        activity.showInterstitial()
        assertEquals(1, shows)
        assertTrue(app().globalSettingsStorage.canShowInterstitial())
    }
}
