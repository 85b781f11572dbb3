/*
 * Checks which purchases the user owns through the IabHelper and updates the premium flag to
 * match. Once setup succeeds, readyToPurchase is set and the inventory is queried. Owning either
 * pass turns premium on. A failed query, or owning neither pass, turns premium off and disables
 * premium stopwatches. A failed setup changes nothing.
 */
package de.selmerex.floatingstopwatch.payment

import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.util.IabHelper

object RestorePurchaseService {

    /**
     * This object only ever sets the flag to true and never resets it.
     */
    var readyToPurchase = false
        private set

    fun restore() {
        App.instance.helper.startSetup(IabHelper.OnIabSetupFinishedListener { result ->
            if (result.isSuccess) {
                readyToPurchase = true

                // Get purchases details for items you own
                try {
                    App.instance.helper.queryInventoryAsync(IabHelper.QueryInventoryFinishedListener { result, inv ->
                        if (result.isSuccess) {
                            if(inv.hasPurchase("com.smoothmobile.floatingstopwatch.premiumpass") || inv.hasPurchase("com.smoothmobile.floatingstopwatch.lifetimepass") ) {
                                App.instance.globalSettingsStorage.setHasPremium(true)
                            } else {
                                App.instance.globalSettingsStorage.setHasPremium(false)
                                App.instance.stopwatchStorage.disablePremiumStopwatches()
                            }
                        }else {
                            App.instance.globalSettingsStorage.setHasPremium(false)
                            App.instance.stopwatchStorage.disablePremiumStopwatches()
                        }
                    })
                } catch (e: IabHelper.IabAsyncInProgressException) {
                    e.printStackTrace()
                }
            }
        })

    }

}
