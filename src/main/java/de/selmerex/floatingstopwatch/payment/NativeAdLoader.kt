/*
 * Requests a native ad with the ad unit ID from string resources and passes each loaded ad to the
 * caller's listener.
 */
package de.selmerex.floatingstopwatch.payment

import android.content.Context
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.ad_request_error
import kotlin.collections.mapOf

object NativeAdLoader {
    private const val TAG = "NativeAdLoader"

    /**
     * Returns at once. The listener runs later and only on success. On failure it is never called,
     * and only the error code is logged to analytics.
     */
    fun load(context: Context, listener: (NativeAd) -> Unit) {
        AdLoader
            .Builder(context, context.getString(R.string.admob_native_unit_id))
            .forNativeAd { listener.invoke(it) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    Analytics.logEvent(ad_request_error, mapOf("errorCode" to error.code.toString()))
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().build())
            .build()
            .also {
                // The built loader is used only to start the request and is not kept.
                it.loadAd(AdRequest.Builder().build())
            }
    }
}
