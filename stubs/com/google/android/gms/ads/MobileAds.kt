// Stand-in for the Google Mobile Ads SDK, which is not served here. There is no ad server, so every
// load ends in a no-fill error and no ad is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper

object MobileAds {
    /**
     * Empty here; the SDK starts its services.
     */
    fun initialize(context: Context) {}
}

/** The SDK's "no fill" code: the request was fine, but no ad came back. */
internal const val ERROR_CODE_NO_FILL = 3

/** Answers a load the way the SDK does, on the main thread after the call returns. */
internal fun failLater(onFailed: (LoadAdError) -> Unit) {
    Handler(Looper.getMainLooper()).post { onFailed(LoadAdError(ERROR_CODE_NO_FILL, "No ad to show.")) }
}

class AdRequest private constructor() {
    class Builder {
        fun build() = AdRequest()
    }
}

class LoadAdError(val code: Int, val message: String)

abstract class AdListener {
    open fun onAdFailedToLoad(error: LoadAdError) {}
}
