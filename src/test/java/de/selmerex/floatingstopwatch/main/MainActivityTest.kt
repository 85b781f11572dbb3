package de.selmerex.floatingstopwatch.main

import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.selmerex.floatingstopwatch.R
import org.junit.Assert.assertEquals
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
        val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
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
}
