/*
 * Hosts two tabs, the floating stopwatch list and notifications, under a toolbar with a settings
 * menu, and holds one interstitial ad for the fragments to show. onCreate starts the ad load for
 * non-premium users and wires the bottom navigation to hide one fragment and show the other. It
 * also adds both fragments on a fresh start, or finds them again after recreation.
 * showInterstitial is the one place the loaded ad is used, and FloatingStopwatchFragment calls it
 * after a stopwatch is disabled, after the editor closes and after the paywall is declined.
 */
package de.selmerex.floatingstopwatch.main

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.material.bottomnavigation.BottomNavigationView

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.ad_request_error
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.notification.NotificationsFragment
import de.selmerex.floatingstopwatch.settings.SettingsActivity

class MainActivity : AppCompatActivity() {

    private val TAG = "MainActivity"

    /**
     * Reassigned in onCreate after recreation to the instances the fragment manager restored, and
     * the newly built instances are then dropped.
     */
    private var floatingStopwatchFragment: FloatingStopwatchFragment = FloatingStopwatchFragment()
    private var notificationsFragment = NotificationsFragment()

    private val globalStorage = App.instance.globalSettingsStorage

    /**
     * Holds at most one loaded ad. The load callback sets it, showing it clears it, and it is
     * requested only in onCreate, so it is never reloaded during this activity's life.
     */
    private var interstitialAd: InterstitialAd? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))

        if (!globalStorage.hasPremium()) {
            InterstitialAd.load(
                this,
                getString(R.string.admob_interstitial_unit_id),
                AdRequest.Builder().build(),
                object : InterstitialAdLoadCallback() {
                    override fun onAdLoaded(interstitialAd: InterstitialAd) {
                        this@MainActivity.interstitialAd = interstitialAd
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        // A failed load leaves interstitialAd null, so showInterstitial then does
                        // nothing.
                        Analytics.logEvent(ad_request_error, mapOf("errorCode" to error.code.toString()))
                    }
                })
        }

        // The listener reads the two fragment properties when a tab is tapped, so it sees the
        // instances that are reassigned below on recreation.
        findViewById<BottomNavigationView>(R.id.nav_view).setOnNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.navigation_floating -> {
                    supportFragmentManager.beginTransaction().also { transaction ->
                        transaction.hide(notificationsFragment)
                        transaction.show(floatingStopwatchFragment)
                        transaction.commit()
                    }
                    // Returning true marks the tapped item as selected in the bottom navigation.
                    return@setOnNavigationItemSelectedListener true
                }

                R.id.navigation_notification -> {
                    supportFragmentManager.beginTransaction().also { transaction ->
                        transaction.hide(floatingStopwatchFragment)
                        transaction.show(notificationsFragment)
                        transaction.commit()
                    }
                    return@setOnNavigationItemSelectedListener true
                }

                else -> return@setOnNavigationItemSelectedListener false
            }
        }
        // Both fragments are added up front so that tab switching never recreates them. The
        // notifications fragment is then hidden in a separate transaction, and the floating tab is
        // shown first. A recreated activity gets both back with their state and reuses them.
        if (savedInstanceState != null) {
            // first() throws if no restored fragment of this type exists.
            floatingStopwatchFragment = supportFragmentManager.fragments.filterIsInstance<FloatingStopwatchFragment>().first()
            notificationsFragment = supportFragmentManager.fragments.filterIsInstance<NotificationsFragment>().first()
            return
        }
        supportFragmentManager.beginTransaction().also { transaction ->
            transaction.add(R.id.nav_host, floatingStopwatchFragment)
            transaction.add(R.id.nav_host, notificationsFragment)
            transaction.commit()
        }
        supportFragmentManager.beginTransaction().also { transaction ->
            transaction.hide(notificationsFragment)
            transaction.commit()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.settings) {
            startActivity(SettingsActivity.newIntent(this))
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    fun showInterstitial() {
        // The ad is shown only if there is no premium, the rate limit in globalStorage allows it,
        // and an ad has loaded. Each display is recorded for that limit. An ad shows only once.
        if (!globalStorage.hasPremium() && globalStorage.canShowInterstitial() && interstitialAd != null) {
            interstitialAd?.show(this)
            interstitialAd = null
            globalStorage.interstitialShowed()
        }
    }
}
