/*
 * Wraps a Play Billing client in suspend functions so callers can connect, query products and
 * purchases, and consume or acknowledge purchases without callbacks. Purchase updates from the
 * client's listener are pushed into an unbounded channel, and startPurchaseFlow launches the
 * billing UI and then waits on that channel for the outcome. Product and purchase queries turn
 * non-OK responses into empty lists instead of throwing. connect should finish before other calls,
 * and endConnection releases the client.
 */
package de.selmerex.floatingstopwatch.payment

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryPurchasesAsync
import com.android.billingclient.api.querySkuDetails
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel

class BillingWrapper(context: Context) {
    /**
     * Unlimited capacity lets the listener's offer always succeed. An update that arrives while no
     * call is waiting stays queued and goes to the next startPurchaseFlow.
     */
    private val purchaseChannel: Channel<PurchaseResult> = Channel(Channel.UNLIMITED)
    private val SERVICE_DISCONNECTED_ERROR = 100

    /**
     * Every purchase update becomes one PurchaseResult. isSuccessful is true only for OK, and the
     * purchases list is passed on as given, possibly null.
     */
    internal val billingClient: BillingClient =
        BillingClient.newBuilder(context).setListener { billingResult, purchases ->
            purchaseChannel.offer(
                PurchaseResult(
                    billingResult.responseCode == BillingResponseCode.OK, billingResult.responseCode, purchases
                )
            )
        }.enablePendingPurchases().build()

    /**
     * Resumes only when setup reports OK. A failed first attempt starts exactly one more
     * connection, and if that also fails the caller stays suspended until its coroutine is
     * cancelled.
     */
    suspend fun connect() = suspendCancellableCoroutine<Unit> { continuation ->
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingServiceDisconnected() {}
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                // The isActive check keeps a cancelled or already finished continuation from being
                // resumed, since resuming it twice would throw.
                if (billingResult.responseCode == BillingResponseCode.OK && continuation.isActive) {
                    continuation.resume(Unit)
                } else {
                    // Retry the connection once
                    billingClient.startConnection(object : BillingClientStateListener {
                        override fun onBillingSetupFinished(billingResult: BillingResult) {
                            if (billingResult.responseCode == BillingResponseCode.OK) {
                                if (continuation.isActive) {
                                    continuation.resume(Unit)
                                }
                            }
                        }

                        override fun onBillingServiceDisconnected() {}
                    })
                }
            }
        })
    }

    /**
     * Runs on the IO dispatcher and returns an empty list both on a non-OK response and on a null
     * list, so an empty result can also mean the query failed.
     */
    suspend fun getAvailableProducts(skus: List<String>, type: String): List<SkuDetails> {
        return withContext(Dispatchers.IO) {
            val skuDetailsParams = SkuDetailsParams.newBuilder().setSkusList(skus).setType(type).build()

            val skuDetailsResult = billingClient.querySkuDetails(skuDetailsParams)

            if (skuDetailsResult.billingResult.responseCode != BillingResponseCode.OK) {
                emptyList()
            } else {
                skuDetailsResult.skuDetailsList ?: emptyList()
            }
        }
    }

    /**
     * A non-OK response also yields an empty list, so callers cannot tell a failed query from
     * having no purchases.
     */
    suspend fun getActivePurchases(type: String): List<Purchase> {
        return withContext(Dispatchers.IO) {
            val result = billingClient.queryPurchasesAsync(type)

            if (result.billingResult.responseCode != BillingResponseCode.OK) {
                emptyList()
            } else {
                result.purchasesList
            }
        }
    }

    /**
     * errorCode holds the raw response code even on success, where it is OK.
     */
    class PurchaseResult(
        val isSuccessful: Boolean,
        val errorCode: Int,
        val purchase: List<Purchase>?
    )

    /**
     * Not cancellable. It resumes with true only when the consume response is OK.
     */
    suspend fun consumePurchase(purchaseToken: String): Boolean {
        return suspendCoroutine<Boolean> { continuation ->
            val consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build()

            billingClient.consumeAsync(consumeParams) { billingResult, _ ->
                continuation.resume(billingResult.responseCode == BillingResponseCode.OK)
            }
        }
    }

    /**
     * Returns once the acknowledge call completes and passes no result back to the caller.
     */
    suspend fun acknowledgePurchase(purchase: Purchase) {
        withContext(Dispatchers.IO) {
            val consumeParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.purchaseToken).build()

            billingClient.acknowledgePurchase(consumeParams)
        }
    }

    suspend fun startPurchaseFlow(activity: Activity, sku: SkuDetails): PurchaseResult {
        val flowParams = BillingFlowParams.newBuilder().setSkuDetails(sku).build()
        billingClient.launchBillingFlow(activity, flowParams)
        // The launch result is not checked, so this waits for whatever listener update comes next.
        return purchaseChannel.receive()
    }

    /**
     * The optional code appears in the message, for example "Error: 7" or "Error: null".
     */
    class GetSkuDetailsException(val errorCode: Int?) : Exception("Error: $errorCode")
    class GetActivePurchasesException(val errorCode: Int?) : Exception("Error: $errorCode")


    class BillingClientConnectionException(val errorCode: Int?) : Exception("Error: $errorCode")

    /**
     * Releases the client. connect must run again before further queries.
     */
    fun endConnection() {
        billingClient.endConnection()
    }
}
