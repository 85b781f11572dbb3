/*
 * Fetches the prices of the subscription and the lifetime product from the billing client and
 * saves them in the global settings storage. Two asynchronous queries start back to back, and
 * neither waits for the other. Each callback writes only its own price field. A failed query or an
 * empty result leaves the stored price as it was.
 */
package de.selmerex.floatingstopwatch.payment

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.SkuDetailsParams

import de.selmerex.floatingstopwatch.application.App

object PriceService {

    fun retrievePrices(){
        val newSubsParams = SkuDetailsParams.newBuilder()
        val newProductParams = SkuDetailsParams.newBuilder()
        // The builders are set up in place here, and the chained return values are not needed.
        newSubsParams.setSkusList(listOf("com.smoothmobile.floatingstopwatch.premiumpass")).setType(BillingClient.SkuType.SUBS)
        newProductParams.setSkusList(listOf("com.smoothmobile.floatingstopwatch.lifetimepass")).setType(BillingClient.SkuType.INAPP)


        App.instance.billingClient.querySkuDetailsAsync(newSubsParams.build()
        ) { billingResult, skuDetailsList ->
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList.isNotEmpty()) {
                    // If several details come back, each one overwrites the stored price, so the
                    // last one wins.
                    skuDetailsList.forEach { skuDetails ->
                        val price = skuDetails.price
                        App.instance.globalSettingsStorage.setSubscriptionPrice(price)
                    }
                }
            }
        }

        App.instance.billingClient.querySkuDetailsAsync(newProductParams.build()
        ) { billingResult, skuDetailsList ->
            // Process the result.
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                if (skuDetailsList.isNotEmpty()) {
                    skuDetailsList.forEach { skuDetails ->
                        val price = skuDetails.price
                        App.instance.globalSettingsStorage.setLifetimePrice(price)
                    }
                }
            }
        }
    }


}
