/*
 * Typed accessors over PreferencesStorage for app-wide flags, counters, prices and timestamps,
 * each tied to one of the private key constants. Besides these persisted values, it keeps an
 * in-memory list of premium listeners. hasPremium can add a listener, setHasPremium saves the flag
 * and then calls every listener with it, and removePremiumListener or clear drop listeners. Only
 * that list lives in this object; every other value is read from or written to preferences on each
 * call.
 */
package de.selmerex.floatingstopwatch.storage

import java.util.concurrent.TimeUnit

private const val LOCK_POSITION_PREF = "lock_position"
private const val KEEP_SCREEN_ON_PREF =  "keep_screen_on"
private const val SHOW_ONBOARDING = "show_onboarding"
private const val PAYWALL_ONBOARDING = "paywall_onboarding"
private const val PREMIUM_STATUS = "premium_status_new"
private const val HAS_RATED = "has_rated"
private const val ENABLED_TIMERS_TIMES = "enabled_timers"
private const val FIRST_USAGE_TIME = "first_usage_time"
private const val SUBSCRIPTION_PRICE = "price"
private const val LIFETIME_PRICE = "premiumprice"
private const val LAST_INTERSTITIAL_TIMESTAMP = "last_interstitial_timestamp"

class GlobalSettingsStorage(
    private val preferencesStorage: PreferencesStorage
) {

    fun keepScreenOn() = preferencesStorage.get(KEEP_SCREEN_ON_PREF, false)
    fun setKeepScreenOn(value: Boolean) = preferencesStorage.save(KEEP_SCREEN_ON_PREF, value)
    fun lockPosition() = preferencesStorage.get(LOCK_POSITION_PREF, false)
    fun setLockPosition(value: Boolean) = preferencesStorage.save(LOCK_POSITION_PREF, value)
    fun showOnBoarding() = preferencesStorage.get(SHOW_ONBOARDING, true)
    fun setShowOnBoarding(value: Boolean) = preferencesStorage.save(SHOW_ONBOARDING, value)
    fun hasRated() = preferencesStorage.get(HAS_RATED, false)
    fun setRated() = preferencesStorage.save(HAS_RATED, true)
    /**
     * Read-modify-write: a stored 4 becomes 5, and an absent key reads as 0, so the first call
     * stores 1.
     */
    fun incEnabledTimers() {
        preferencesStorage.save(ENABLED_TIMERS_TIMES, getEnabledTimersTimes() + 1)
    }
    fun resetRateUs() {
        preferencesStorage.save(ENABLED_TIMERS_TIMES, 0)
    }
    fun getEnabledTimersTimes() = preferencesStorage.get(ENABLED_TIMERS_TIMES, 0)
    /**
     * While FIRST_USAGE_TIME is unset, each read returns the current time without saving it.
     */
    var lastRateUsTime: Long
        get() = preferencesStorage.get(FIRST_USAGE_TIME, System.currentTimeMillis())
        set(value) = preferencesStorage.save(FIRST_USAGE_TIME, value)
    /**
     * Prices are stored as strings, and an unset key reads as "0".
     */
    var subscriptionPrice: String
        get() = preferencesStorage.get(SUBSCRIPTION_PRICE, "0")
        set(value) = preferencesStorage.save(SUBSCRIPTION_PRICE, value)
    var lifetimePrice: String
        get() = preferencesStorage.get(LIFETIME_PRICE, "0")
        set(value) = preferencesStorage.save(LIFETIME_PRICE, value)

    /**
     * The flag is saved before the listeners run, so a listener that calls hasPremium sees the new
     * value.
     */
    fun setHasPremium(hasPurchase: Boolean) {
        preferencesStorage.save(PREMIUM_STATUS, hasPurchase)
        premiumListeners.forEach {
            it(hasPurchase)
        }
    }

    private val premiumListeners: MutableList<(Boolean) -> (Unit)> = mutableListOf()

    /**
     * Every non-null listener is appended and kept until removePremiumListener or clear(); calling
     * this repeatedly with listeners registers duplicates that all fire on each setHasPremium.
     */
    fun hasPremium(listener: (((Boolean) -> (Unit)))? = null): Boolean {
        listener?.let {
            premiumListeners.add(listener)
        }
        // An absent key counts as no premium, the same as a stored false.
        return  if(preferencesStorage.hasKey(PREMIUM_STATUS)) {
            preferencesStorage.get(PREMIUM_STATUS, false)
        } else {
            false
        }
    }
    fun removePremiumListener(listener: (Boolean) -> (Unit)) {
        premiumListeners.remove(listener)
    }

    fun interstitialShowed() {
        preferencesStorage.save(LAST_INTERSTITIAL_TIMESTAMP, System.currentTimeMillis())
    }

    fun canShowInterstitial(): Boolean {
        val now = System.currentTimeMillis()
        // This is true once more than three minutes (180000 ms) have passed since
        // interstitialShowed. With no stored timestamp the default of 0 makes the gap the whole
        // current epoch time, so the result is true.
        return now - preferencesStorage.get(
            LAST_INTERSTITIAL_TIMESTAMP,
            0L
        ) > TimeUnit.MINUTES.toMillis(3)
    }

    fun clear() {
        premiumListeners.clear()
    }
}
