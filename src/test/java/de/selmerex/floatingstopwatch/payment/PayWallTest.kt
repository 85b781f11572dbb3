/*
 * Robolectric tests of the pay wall screen and of ad slots that depend on premium. They cover
 * stored prices and analytics on opening and closing, the offline and store-less purchase paths,
 * the success handler, and the notification list's ad row. Analytics events are read from
 * ShadowFirebaseAnalytics as name and params pairs, and toasts from ShadowToast.
 */
package de.selmerex.floatingstopwatch.payment

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import de.selmerex.floatingstopwatch.nativeAd
import com.google.android.material.bottomnavigation.BottomNavigationView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.ShadowFirebaseAnalytics
import de.selmerex.floatingstopwatch.app
import de.selmerex.floatingstopwatch.idle
import de.selmerex.floatingstopwatch.launchMain
import de.selmerex.floatingstopwatch.main.MainActivity
import de.selmerex.floatingstopwatch.main.notification.NotificationAdapter
import de.selmerex.floatingstopwatch.nextStartedActivity
import de.selmerex.floatingstopwatch.row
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
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PayWallTest {

    private val settings get() = app().globalSettingsStorage

    private fun openPayWall() =
        Robolectric.buildActivity(PayWallActivity::class.java, PayWallActivity.newIntent(app())).setup().get()

    /**
     * Returns the params of the latest event with that name. last throws if no such event was
     * logged, and the !! fails if it carried no params.
     */
    private fun params(event: String) = ShadowFirebaseAnalytics.events.last { it.first == event }.second!!

    @Test
    fun showsTheStoredPricesAndCloses() {
        settings.lifetimePrice = "9,99 €"
        settings.subscriptionPrice = "1,99 €"
        val payWall = openPayWall()
        // Both stored prices are placed into fixed label texts.
        assertEquals("Lifetime pass: 9,99 €", payWall.findViewById<Button>(R.id.lifetimePass).text)
        assertEquals("1,99 € per month after a free week", payWall.findViewById<TextView>(R.id.freeTrialExpl).text)
        assertTrue("opened_pay_wall" in ShadowFirebaseAnalytics.names())
        payWall.findViewById<ImageView>(R.id.close).performClick()
        assertTrue(payWall.isFinishing)
        assertTrue("closed_pay_wall" in ShadowFirebaseAnalytics.names())
    }

    @Test
    fun offlineNeitherButtonStartsAPurchase() {
        val connectivity = app().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network leaves the device offline. Each button must only toast, and since
        // no tap_ event is logged, the connectivity check runs before the tap is recorded.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        val payWall = openPayWall()
        for (button in listOf(R.id.freeTrial, R.id.lifetimePass)) {
            payWall.findViewById<TextView>(button).performClick()
            assertEquals("No internet connection", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(ShadowFirebaseAnalytics.names().any { it.startsWith("tap_") })
    }

    @Test
    fun withoutAStoreEitherButtonEndsInThePurchaseIssue() {
        val payWall = openPayWall()
        for ((button, event) in listOf(R.id.freeTrial to "tap_monthly_sub", R.id.lifetimePass to "tap_lifetime_pass")) {
            // Clears earlier toasts so the wait below sees only this button's toast.
            ShadowToast.reset()
            payWall.findViewById<TextView>(button).performClick()
            assertTrue(event in ShadowFirebaseAnalytics.names())
            // Polls up to 100 times at 20 ms, about 2 s in all, because the failure arrives
            // asynchronously. Once a toast exists, the remaining rounds do nothing.
            repeat(100) { if (ShadowToast.getTextOfLatestToast() == null) { Thread.sleep(20); idle() } }
            assertEquals("The purchase could not be completed", ShadowToast.getTextOfLatestToast())
            // The error code is logged as a string param, read from the last purchase_error event,
            // which belongs to this button.
            assertEquals("-11", params("purchase_error").getString("errorCode"))
        }
        assertFalse(settings.hasPremium())
    }

    @Test
    fun aSuccessfulPurchaseStoresPremiumAndRestartsTheMainScreen() {
        val payWall = openPayWall()
        // Calls the success handler directly with the lifetime id, so no store is involved.
        payWall.handlePurchaseFinished(true, "com.smoothmobile.floatingstopwatch.lifetimepass")
        assertEquals("Thank you! Premium is now active", ShadowToast.getTextOfLatestToast())
        assertTrue(settings.hasPremium())
        assertTrue("success_lifetime_pass" in ShadowFirebaseAnalytics.names())
        val restart = nextStartedActivity()!!
        assertEquals(MainActivity::class.java.name, restart.component!!.className)
        // The restart intent must carry exactly these two flags and no others.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK, restart.flags)

        // Events are cleared so only the relaunch counts. With premium stored, it must log no ad
        // request error.
        ShadowFirebaseAnalytics.events.clear()
        launchMain()
        idle(1_000)
        assertFalse("ad_request_error" in ShadowFirebaseAnalytics.names())
    }

    @Test
    fun everyAdRequestWithoutPremiumEndsInNoFill() {
        val main = launchMain()
        idle(1_000)
        val errors = ShadowFirebaseAnalytics.events.filter { it.first == "ad_request_error" }
        // Without premium, three ad requests each fail with the same code here. Both lists still
        // hold five rows, since a failed ad adds none.
        assertEquals(3, errors.size)
        assertTrue(errors.all { it.second!!.getString("errorCode") == "3" })
        assertEquals(5, main.findViewById<RecyclerView>(R.id.stopwatchList).adapter!!.itemCount)
        assertEquals(5, main.findViewById<RecyclerView>(R.id.notificationList).adapter!!.itemCount)
    }

    @Test
    fun notificationRowsFollowTheAdSlot() {
        val main = launchMain()
        main.findViewById<BottomNavigationView>(R.id.nav_view).selectedItemId = R.id.navigation_notification
        val list = main.findViewById<RecyclerView>(R.id.notificationList)
        val adapter = list.adapter as NotificationAdapter
        // Showing an ad inserts its row at position 1: the count becomes 6 and Notification 2
        // moves to row 2. Clicking that row still opens stopwatch id 2, so positions after the ad
        // map back by one.
        adapter.showAd(nativeAd("Ad headline"))
        idle()
        assertEquals(6, adapter.itemCount)
        assertEquals("Ad headline", list.row(1).text(R.id.adHeadline))
        assertEquals("Notification 2", list.row(2).text(R.id.stopwatchName))
        list.row(2).performClick()
        assertEquals(2, shadowOf(main).nextStartedActivityForResult.intent.getIntExtra("stopwatch_id", -1))

        // Hiding the ad restores five rows, and row 1 is a stopwatch row again.
        adapter.hideAd()
        idle()
        assertEquals(5, adapter.itemCount)
        assertNotNull(list.row(1).findViewById(R.id.stopwatchName))
        assertNull(list.row(1).findViewById<TextView>(R.id.adHeadline))
    }
}
