/*
 * Holds the process-wide singletons that other code reaches through App.getInstance(). onCreate
 * sets the static instance first, then analytics, then one PreferencesStorage that both the
 * stopwatch and the global settings storage wrap, then the network monitor, rating helper and ads.
 * Billing starts in applicationScope, which runs connect, price lookup and purchase restore in
 * that order. onTerminate ends the billing connection and clears the global settings.
 */
package de.selmerex.floatingstopwatch.application

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.google.firebase.analytics.FirebaseAnalytics
import de.selmerex.floatingstopwatch.payment.BillingWrapper
import de.selmerex.floatingstopwatch.payment.InAppHandler
import de.selmerex.floatingstopwatch.rate.RatingHelper
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage
import de.selmerex.floatingstopwatch.storage.PreferencesStorage
import de.selmerex.floatingstopwatch.storage.StopwatchStorage
import de.selmerex.floatingstopwatch.util.NetworkMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    companion object {
        /**
         * Assigned in onCreate, so reading it before then throws the lateinit
         * UninitializedPropertyAccessException.
         */
        @get:JvmName("instance") lateinit var instance: App
            private set
        fun getInstance(): App {
            return instance
        }
    }

    /**
     * SupervisorJob keeps the scope alive when one launched child fails, and Dispatchers.Main runs
     * these coroutines on the UI thread.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    private val TAG = "Application"

    lateinit var firebaseAnalytics: FirebaseAnalytics
        private set
    lateinit var storage: PreferencesStorage
        private set
    lateinit var stopwatchStorage: StopwatchStorage
        private set
    lateinit var globalSettingsStorage: GlobalSettingsStorage
        private set
    lateinit var networkMonitor: NetworkMonitor
        private set
    lateinit var billingHelper: InAppHandler
        private set

    override fun onCreate() {
        super.onCreate()
        // This is set before anything else so that code started by the later steps can already
        // call getInstance().
        instance = this
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        storage = PreferencesStorage(this)
        // Both storages wrap the same PreferencesStorage, so storage must be assigned before them.
        stopwatchStorage = StopwatchStorage(storage)
        globalSettingsStorage = GlobalSettingsStorage(storage)
        networkMonitor = NetworkMonitor(this)
        RatingHelper.with(this)
        // Reading gives the stored time, or now when none is stored yet, so this saves the first usage once.
        globalSettingsStorage.lastRateUsTime = globalSettingsStorage.lastRateUsTime

        MobileAds.initialize(this)

        billingHelper = InAppHandler(BillingWrapper(this))
        // Prices and existing purchases are looked up only after connect() returns within this
        // coroutine.
        applicationScope.launch {
            billingHelper.connect()
            billingHelper.resolvePrices()
            billingHelper.resolveExistingPurchases()
        }
    }

    override fun onTerminate() {
        super.onTerminate()
        billingHelper.endConnection()
        globalSettingsStorage.clear()
    }
}
