/*
 * Tracks whether the user holds premium through a subscription or a one-time lifetime product,
 * using the billing wrapper, and mirrors that into global settings. connect and endConnection only
 * forward to the wrapper. resolveExistingPurchases and launchPurchaseFlow both pass purchases to
 * handlePurchase, which grants premium, while disablePremium revokes it and turns off premium
 * stopwatches. The shared hasPremium field lets a later check that finds nothing leave premium
 * alone once an earlier one in the same instance granted it.
 */
package de.selmerex.floatingstopwatch.payment

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import de.selmerex.floatingstopwatch.application.App

class InAppHandler(private val billingWrapper: BillingWrapper) {
    private val SUB_ID = "com.smoothmobile.floatingstopwatch.premiumpass"
    private val LIFETIMEPURCHASE_ID = "com.smoothmobile.floatingstopwatch.lifetimepass"
    /**
     * Error code carried by the exception that launchPurchaseFlow throws when no product details
     * match the requested sku.
     */
    private val SKU_NOT_FOUND = -11
    /**
     * Set true only by handlePurchase for a purchased item and false only by disablePremium.
     */
    private var hasPremium = false

    suspend fun connect() {
        billingWrapper.connect()
    }

    suspend fun resolvePrices() {
        // get subscription price
        val subscription = billingWrapper.getAvailableProducts(listOf(SUB_ID), BillingClient.SkuType.SUBS)
        // A price is stored only when a product comes back, so an empty result keeps the
        // previously stored price.
        if (subscription.isNotEmpty())
            App.instance.globalSettingsStorage.subscriptionPrice = subscription[0].price

        // get lifetime price
        val lifetimePurchasePrice = billingWrapper.getAvailableProducts(listOf(LIFETIMEPURCHASE_ID), BillingClient.SkuType.INAPP)
        if (lifetimePurchasePrice.isNotEmpty())
            App.instance.globalSettingsStorage.lifetimePrice = lifetimePurchasePrice[0].price
    }

    suspend fun resolveExistingPurchases() {

        // check subscription
        val subscription = billingWrapper.getActivePurchases(BillingClient.SkuType.SUBS)
        // An empty list revokes premium whatever hasPremium holds. A non-empty list without SUB_ID
        // changes nothing.
        if (subscription.isEmpty())
            disablePremium()
        else {
            subscription.find { it.skus.contains(SUB_ID) }
                ?.let {
                    handlePurchase(it)
                }
        }

        // check lifetime purchase; keep premium granted by an active subscription
        val lifetimePurchase = billingWrapper.getActivePurchases(BillingClient.SkuType.INAPP)
        if (lifetimePurchase.isEmpty()) {
            // Example: an active subscription sets hasPremium true, then an empty INAPP list skips
            // revoking, so premium stays on.
            if (!hasPremium)
                disablePremium()
        } else {
            lifetimePurchase.find { it.skus.contains(LIFETIMEPURCHASE_ID) }
                ?.let { handlePurchase(it) }
        }
    }

    fun endConnection() {
        billingWrapper.endConnection()
    }

    private suspend fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Only unacknowledged purchases are acknowledged, so repeated checks don't
                // acknowledge twice.
                if (!purchase.isAcknowledged) {
                    billingWrapper.acknowledgePurchase(purchase)
                }
                App.instance.globalSettingsStorage.setHasPremium(true)
                hasPremium = true
            }
            else -> {
                // A pending or other non-purchased state revokes premium only if no earlier
                // purchase granted it.
                if (!hasPremium) {
                    disablePremium()
                }
            }
        }
    }

    private fun disablePremium() {
        App.instance.globalSettingsStorage.setHasPremium(false)
        App.instance.stopwatchStorage.disablePremiumStopwatches()
        hasPremium = false
    }

    class PurchaseResult(val success: Boolean, val errorCode: Int? = null)

    suspend fun launchPurchaseFlow(
        activity: Activity,
        sku: String,
        type: String
    ): PurchaseResult {
        /**
         * A missing product throws instead of returning a failed PurchaseResult, so callers must
         * catch GetSkuDetailsException.
         */
        val skuDetails = billingWrapper.getAvailableProducts(listOf(sku), type).find { it.sku == sku }
            ?: throw BillingWrapper.GetSkuDetailsException(SKU_NOT_FOUND)

        val purchaseResult = billingWrapper.startPurchaseFlow(activity, skuDetails)

        /**
         * Both branches return the same values. A successful result with purchases first runs each
         * one through handlePurchase.
         */
        return if (!purchaseResult.isSuccessful || purchaseResult.purchase == null)
            PurchaseResult(purchaseResult.isSuccessful, purchaseResult.errorCode)
        else {
            purchaseResult.purchase.forEach { handlePurchase(it) }
            PurchaseResult(purchaseResult.isSuccessful, purchaseResult.errorCode)
        }
    }
}
