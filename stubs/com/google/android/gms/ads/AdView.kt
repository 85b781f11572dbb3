// Stand-in for the Google Mobile Ads SDK, which is not served here. There is no ad server, so every
// load ends in a no-fill error and no ad is ever shown.
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A banner slot; its load never fills, so it stays empty. */
class AdView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Empty here; the SDK loads a banner.
     */
    fun loadAd(request: AdRequest) {}
}
