/*
 * Feeds a RecyclerView with stopwatch configurations and, while a native ad is held, one ad row
 * fixed at position 1. The adapter position maps to a list index by subtracting the offset from
 * additionalItems, and getItemCount, onBindViewHolder and both row listeners all use that same
 * offset. showAd and hideAd change the ad state and send the matching row notification, while
 * update swaps the whole list and redraws everything. Stopwatch rows report taps and switch
 * toggles through the two constructor callbacks.
 */
package de.selmerex.floatingstopwatch.main

import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.rarepebble.colorpicker.ForegroundImageView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.service.getClassForFloating
import de.selmerex.floatingstopwatch.service.isRunning

class StopwatchAdapter(
    list: List<StopwatchConfig>,
    private var hasPremium: Boolean,
    private val enableAction: (CompoundButton, StopwatchConfig, Boolean) -> Unit,
    private val clickAction: (config: StopwatchConfig) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val ITEM_TYPE_AD = 1
    private val ITEM_TYPE_STOPWATCH = 0

    /**
     * Whether this is null decides if the ad row exists at all.
     */
    private var nativeAd: NativeAd? = null

    /**
     * addAll copies the elements into the adapter's own list, so later structural changes to the
     * caller's list do not alter rows until update is called.
     */
    private val internalList = ArrayList<StopwatchConfig>()

    init {
        internalList.addAll(list)
    }

    fun update(list: List<StopwatchConfig>, hasPremium: Boolean) {
        this.hasPremium = hasPremium
        internalList.clear()
        internalList.addAll(list)
        // Redraws every row, and the ad row is kept if one is held.
        notifyDataSetChanged()
    }

    fun showAd(nativeAd: NativeAd) {
        val replaced = this.nativeAd != null
        this.nativeAd = nativeAd
        // Position 1 matches the fixed ad slot in getItemViewType. A new ad replaces a shown one
        // in its row, so the count grows only for the first.
        if (replaced) notifyItemChanged(1) else notifyItemInserted(1)
    }

    fun hideAd() {
        // Only notifies when an ad was present, so the count drop always matches one removed row.
        if (nativeAd != null) {
            nativeAd = null
            notifyItemRemoved(1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_AD) {
            return AdViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_ad, parent, false)
            )
        }
        return StopwatchViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.item_stopwatch, parent, false)
        )
    }

    override fun getItemCount(): Int {
        // additionalItems(1) is 1 exactly when an ad is held, because position 1 is non-zero; for
        // example, 3 configs plus an ad give 4 rows.
        return (internalList.size + additionalItems(1))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // With an ad, position 0 maps to index 0, position 2 to index 1 and position 3 to index 2;
        // without an ad, the position is the index.
        if (getItemViewType(position) == ITEM_TYPE_AD) {
            (holder as AdViewHolder).bind()
        } else {
            (holder as StopwatchViewHolder).bind(internalList[position - additionalItems(position)])
        }
    }

    override fun getItemViewType(position: Int): Int {
        return if (nativeAd != null) {
            when (position) {
                1 -> ITEM_TYPE_AD
                else -> ITEM_TYPE_STOPWATCH
            }
        } else {
            ITEM_TYPE_STOPWATCH
        }
    }

    /**
     * Position 0 always sits above the ad slot, so it never gets an offset.
     */
    private fun additionalItems(position: Int): Int {
        return if (position != 0 && nativeAd != null) 1 else 0
    }


    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        fun bind() {
            // If the ad was cleared, the view is left as it is.
            nativeAd?.let { ad ->
                itemView.apply {
                    val headline = findViewById<TextView>(R.id.adHeadline)
                    headline.text = ad.headline
                    // Assigning the TextView as the NativeAdView's headline view registers it as
                    // that ad asset.
                    findViewById<NativeAdView>(R.id.adView).headlineView = headline

                    val body = findViewById<TextView>(R.id.adBody)
                    body.text = ad.body
                    findViewById<NativeAdView>(R.id.adView).bodyView = body

                    val callToAction = findViewById<Button>(R.id.adCTA)
                    callToAction.text = ad.callToAction
                    findViewById<NativeAdView>(R.id.adView).callToActionView = callToAction

                    val images = ad.images
                    // When the ad has no images, isGone hides the image view and frees its space.
                    if (images.isNotEmpty()) {
                        findViewById<ImageView>(R.id.adImage).isVisible = true
                        val image = ad.images[0]
                        findViewById<ImageView>(R.id.adImage).setImageDrawable(image.drawable)
                        findViewById<NativeAdView>(R.id.adView).iconView =
                            findViewById(R.id.adImage)
                    } else {
                        findViewById<ImageView>(R.id.adImage).isGone = true
                    }

                    // Called after all asset views are assigned, so the ad is attached with them
                    // registered.
                    findViewById<NativeAdView>(R.id.adView).setNativeAd(ad)
                }
            }
        }
    }


    inner class StopwatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            // Set once per holder and resolved at click time through adapterPosition, so a
            // recycled holder reports the config it currently shows.
            itemView.setOnClickListener {
                clickAction(
                    internalList[adapterPosition - additionalItems(adapterPosition)]
                )
            }
        }

        fun bind(stopwatchConfig: StopwatchConfig) {
            itemView.apply {
                findViewById<TextView>(R.id.stopwatchName).text = stopwatchConfig.title
                findViewById<CheckBox>(R.id.countdownMode).isChecked =
                    stopwatchConfig.isCountDown
                findViewById<SwitchCompat>(R.id.enableStopWatch).setOnCheckedChangeListener(null)
                // The switch shows whether the service class for this config's id is running, not
                // the config's enabled field.
                findViewById<SwitchCompat>(R.id.enableStopWatch).isChecked =
                    isRunning(context, getClassForFloating(stopwatchConfig.id))
                findViewById<ForegroundImageView>(R.id.runningColor).foreground =
                    ColorDrawable(stopwatchConfig.runColor)
                findViewById<ForegroundImageView>(R.id.pauseColor).foreground =
                    ColorDrawable(stopwatchConfig.pauseColor)
                // A null textColor falls back to the white_transparent color resource.
                findViewById<ForegroundImageView>(R.id.textColor).foreground =
                    ColorDrawable(
                        stopwatchConfig.textColor ?: ContextCompat.getColor(
                            context,
                            R.color.white_transparent
                        )
                    )
                // The listener is removed before isChecked is set above and attached after, so the
                // switch state restored during bind does not fire enableAction.
                findViewById<SwitchCompat>(R.id.enableStopWatch)
                    .setOnCheckedChangeListener { buttonView, isChecked ->
                        enableAction(
                            buttonView,
                            internalList[adapterPosition - additionalItems(adapterPosition)],
                            isChecked
                        )
                    }
            }

        }
    }
}
