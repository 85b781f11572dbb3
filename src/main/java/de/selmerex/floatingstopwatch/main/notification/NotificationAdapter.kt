/*
 * Shows the notification stopwatches in a RecyclerView, with an optional native ad row. The
 * adapter keeps its own copy of the list. While an ad is set, the ad takes position 1, and
 * additionalItems shifts every later position back by one to index the list. Each stopwatch row
 * shows switch and button states that depend on whether the stopwatch's service is running and on
 * its state. Taps go to the constructor callbacks. update replaces the data, and showAd and hideAd
 * insert, replace or remove the ad row.
 */
package de.selmerex.floatingstopwatch.main.notification

import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.service.getClassForNotification
import de.selmerex.floatingstopwatch.service.isRunning

class NotificationAdapter(
    list: List<NotificationStopwatch>,
    private var hasPremium: Boolean,
    private val clickAction: (ClickAction, stopwatch: NotificationStopwatch) -> Unit,
    private val enableAction: (button: CompoundButton, stopwatch: NotificationStopwatch, Boolean) -> Unit,
    private val editAction: (stopwatch: NotificationStopwatch) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * A new list filled from the given one, so later changes to the caller's list do not show
     * here.
     */
    private val internalList = mutableListOf<NotificationStopwatch>().apply { addAll(list) }

    /**
     * Replaces all rows and redraws the whole list.
     */
    fun update(list: List<NotificationStopwatch>, hasPremium: Boolean) {
        this.hasPremium = hasPremium
        internalList.clear()
        internalList.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Treats ids as 1-based list slots: id 3 replaces internalList[2]. An id outside 1..size makes
     * removeAt throw IndexOutOfBoundsException.
     */
    fun update(stopwatch: NotificationStopwatch) {
        internalList.removeAt(stopwatch.id-1)
        internalList.add(stopwatch.id-1, stopwatch)

        notifyDataSetChanged()
    }

    enum class ClickAction {
        RESUME,
        PAUSE,
        RESET
    }

    private val ITEM_TYPE_STOPWATCH = 0
    private val ITEM_TYPE_AD = 1
    /**
     * Non-null exactly while the ad row is shown at position 1.
     */
    private var nativeAd: NativeAd? = null

    fun showAd(nativeAd: NativeAd) {
        val replaced = this.nativeAd != null
        this.nativeAd = nativeAd
        // A new ad replaces a shown one in its row, so the count grows only for the first.
        if (replaced) notifyItemChanged(1) else notifyItemInserted(1)
    }

    /**
     * Does nothing when no ad is shown, so the row count is only reduced once.
     */
    fun hideAd() {
        if (nativeAd != null) {
            nativeAd = null
            notifyItemRemoved(1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {

        if (viewType == ITEM_TYPE_AD) {
            val adView = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_ad, parent, false)
            return AdViewHolder(adView)
        }

        val simpleView = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_notification, parent, false)
        return StopwatchViewHolder(simpleView)
    }

    /**
     * additionalItems(1) is 1 only when an ad is set: 3 stopwatches plus an ad gives 4 rows.
     */
    override fun getItemCount(): Int = internalList.size + additionalItems(1)

    /**
     * With an ad set, position 0 maps to internalList[0], position 1 is the ad and position 2 maps
     * to internalList[1].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == ITEM_TYPE_AD) {
            (holder as AdViewHolder).bind()
            return
        }
        (holder as StopwatchViewHolder).bind(internalList[position - additionalItems(position)])
    }

    /**
     * Without an ad, every position is a stopwatch row.
     */
    override fun getItemViewType(position: Int): Int {
        return nativeAd?.let {
            if (position == 1) ITEM_TYPE_AD else ITEM_TYPE_STOPWATCH
        } ?: ITEM_TYPE_STOPWATCH
    }

    /**
     * Position 0 comes before the ad and needs no shift. Position 1 also yields 1, but it is
     * handled as the ad before this is used for indexing.
     */
    private fun additionalItems(position: Int): Int {
        return if (position == 0 || nativeAd == null) 0 else 1
    }

    inner class StopwatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind(stopwatch: NotificationStopwatch) {
            // Read from the current adapter position, not from the argument. The switch and button
            // listeners below capture this item.
            val item = internalList[adapterPosition - additionalItems(adapterPosition)]
            itemView.findViewById<TextView>(R.id.stopwatchName).text = stopwatch.title

            itemView.findViewById<SwitchCompat>(R.id.enableStopWatch).setOnCheckedChangeListener(null)
            itemView.findViewById<SwitchCompat>(R.id.enableStopWatch).isChecked =
                isRunning(itemView.context, getClassForNotification(stopwatch.id))

            // Removed before and set after isChecked is assigned, so the assignment fires no
            // listener, neither this item's nor the one the row showed before.
            itemView.findViewById<SwitchCompat>(R.id.enableStopWatch).setOnCheckedChangeListener { button, checked ->
                enableAction(button, item, checked)
            }
            // INVISIBLE rather than GONE, so the row keeps its height while the service is not
            // running.
            itemView.findViewById<LinearLayout>(R.id.buttonsLayout).isInvisible =
                isRunning(
                    itemView.context, getClassForNotification(stopwatch.id)
                ).not()

            // Pause and resume are mutually exclusive: a running state shows pause, and any other
            // state shows resume.
            itemView.findViewById<TextView>(R.id.pauseBtn).visibility =
                if (stopwatch.state.running) VISIBLE else GONE

            itemView.findViewById<TextView>(R.id.resumeBtn).visibility =
                if (stopwatch.state.running) GONE else VISIBLE

            itemView.findViewById<TextView>(R.id.resumeBtn).setOnClickListener {
                clickAction(ClickAction.RESUME, item)
            }

            itemView.findViewById<TextView>(R.id.pauseBtn).setOnClickListener {
                clickAction(ClickAction.PAUSE, item)
            }

            itemView.findViewById<TextView>(R.id.resetBtn).setOnClickListener {
                clickAction(ClickAction.RESET, item)
            }
        }

        /**
         * Set once per holder. The position is read at click time, so a recycled row opens the
         * stopwatch it currently shows.
         */
        init {
            itemView.setOnClickListener {
                editAction(internalList[adapterPosition - additionalItems(adapterPosition)])
            }
        }
    }


    /**
     * Fills the ad layout from the current nativeAd and registers each asset view with the
     * NativeAdView. It does nothing if the ad was cleared.
     */
    inner class AdViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bind() {
            nativeAd?.let {
                itemView.findViewById<TextView>(R.id.adHeadline).text = it.headline
                itemView.findViewById<NativeAdView>(R.id.adView).headlineView =
                    itemView.findViewById<TextView>(R.id.adHeadline)

                itemView.findViewById<TextView>(R.id.adBody).text = it.body
                itemView.findViewById<NativeAdView>(R.id.adView).bodyView =
                    itemView.findViewById<TextView>(R.id.adBody)

                itemView.findViewById<Button>(R.id.adCTA).text = it.callToAction
                itemView.findViewById<NativeAdView>(R.id.adView).callToActionView =
                    itemView.findViewById<Button>(R.id.adCTA)

                val images = it.images
                // Only the first image is used. Without images the view is GONE, and no icon view
                // is registered.
                if (images.isNotEmpty()) {
                    itemView.findViewById<ImageView>(R.id.adImage).isVisible = true
                    itemView.findViewById<ImageView>(R.id.adImage)
                        .setImageDrawable(it.images[0].drawable)
                    itemView.findViewById<NativeAdView>(R.id.adView).iconView =
                        itemView.findViewById<ImageView>(R.id.adImage)
                } else {
                    itemView.findViewById<ImageView>(R.id.adImage).isGone = true
                }


                // Called last, after all asset views are assigned to the NativeAdView.
                itemView.findViewById<NativeAdView>(R.id.adView).setNativeAd(it)
            }
        }
    }
}
