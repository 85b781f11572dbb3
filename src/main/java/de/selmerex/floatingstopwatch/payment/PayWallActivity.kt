/*
 * Shows the purchase screen that sells a monthly subscription and a lifetime pass. It fills the
 * button and label texts from prices held in the global settings storage. Each purchase button
 * checks connectivity, logs a tap event and then runs the billing helper's purchase flow in a
 * coroutine. The result goes to handlePurchaseFinished, which on success stores the premium flag,
 * returns to MainActivity and logs which product was bought.
 */
package de.selmerex.floatingstopwatch.payment

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.widget.Toast.LENGTH_LONG
import android.widget.Toast.LENGTH_SHORT
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.android.billingclient.api.BillingClient
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics.logEvent
import de.selmerex.floatingstopwatch.analytics.closed_pay_wall
import de.selmerex.floatingstopwatch.analytics.opened_pay_wall
import de.selmerex.floatingstopwatch.analytics.purchase_error
import de.selmerex.floatingstopwatch.analytics.success_lifetime_pass
import de.selmerex.floatingstopwatch.analytics.success_monthly_sub
import de.selmerex.floatingstopwatch.analytics.tap_lifetime_pass
import de.selmerex.floatingstopwatch.analytics.tap_monthly_sub
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.MainActivity
import kotlinx.coroutines.launch

class PayWallActivity : AppCompatActivity() {

    /**
     * Taken from the App singleton when the activity is constructed, so App.instance must already
     * be set by then.
     */
    private val globalSettingsStorage = App.instance.globalSettingsStorage
    val billingHelper = App.instance.billingHelper
    private val networkMonitor = App.instance.networkMonitor

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_paywall)

        findViewById<ImageView>(R.id.close).setOnClickListener {
            logEvent(closed_pay_wall)
            finish()
        }

        findViewById<Button>(R.id.lifetimePass).text = getString(R.string.life_time_price,
                globalSettingsStorage.lifetimePrice)
        // The subscription price comes first and the resource text is appended to it, so a stored
        // price of "1,99 €" is shown as "1,99 €" followed by the free-trial wording.
        findViewById<TextView>(R.id.freeTrialExpl).text = globalSettingsStorage.subscriptionPrice +
                getString(R.string.free_trial_price)

        // The offline check comes before logEvent, so taps made without a connection are never
        // counted as subscription taps and no purchase flow starts.
        findViewById<TextView>(R.id.freeTrial).setOnClickListener {  view ->
            if(!networkMonitor.isOnline) {
                Toast.makeText(this, R.string.no_internet_connection, LENGTH_LONG).show()
                return@setOnClickListener
            }
            val sku = "com.smoothmobile.floatingstopwatch.premiumpass"
            logEvent(tap_monthly_sub)
            // Runs in lifecycleScope, so the coroutine is cancelled if the activity is destroyed
            // while the purchase flow is suspended, and the result toast is then never shown.
            lifecycleScope.launch {
                try {
                    handlePurchaseFinished(billingHelper.launchPurchaseFlow(
                        this@PayWallActivity, sku, BillingClient.SkuType.SUBS
                    ).success, sku)
                } catch (error: BillingWrapper.GetSkuDetailsException) {
                    error.printStackTrace()
                    logEvent(purchase_error,
                        mapOf("errorCode" to (error.errorCode?.toString() ?: "")))
                    // Only GetSkuDetailsException is caught here and reported as a failed
                    // purchase; other exceptions are not handled in this block.
                    handlePurchaseFinished(false, sku)
                }
            }
        }

        findViewById<Button>(R.id.lifetimePass).setOnClickListener { view ->
            if(!networkMonitor.isOnline) {
                Toast.makeText(this, R.string.no_internet_connection, LENGTH_LONG).show()
                return@setOnClickListener
            }
            // The same steps as the subscription button, except that the product is bought as a
            // one-time INAPP item.
            val sku = "com.smoothmobile.floatingstopwatch.lifetimepass"
            logEvent(tap_lifetime_pass)
            lifecycleScope.launch {
                try {
                    handlePurchaseFinished(billingHelper.launchPurchaseFlow(
                        this@PayWallActivity, sku, BillingClient.SkuType.INAPP
                    ).success, sku)
                } catch (error: BillingWrapper.GetSkuDetailsException) {
                    error.printStackTrace()
                    logEvent(purchase_error,
                        mapOf("errorCode" to (error.errorCode?.toString() ?: "")))
                    handlePurchaseFinished(false, sku)
                }
            }
        }

        logEvent(opened_pay_wall)
    }

    fun  handlePurchaseFinished(isSuccess: Boolean, sku: String) {
        if (!isSuccess) {
            Toast.makeText(this, getString(R.string.purchase_issue), LENGTH_SHORT).show()
        } else {
            Toast.makeText(this, getString(R.string.purchase_successful), LENGTH_SHORT).show()
            implementPremium()
            // Any SKU other than the subscription one is logged as a lifetime purchase.
            if (sku == "com.smoothmobile.floatingstopwatch.premiumpass") {
                logEvent(success_monthly_sub)
            } else {
                logEvent(success_lifetime_pass)
            }
        }
    }

    private fun implementPremium() {
        val globalSettingsStorage= App.instance.globalSettingsStorage
        // The premium flag is saved before MainActivity starts, so that activity already sees
        // premium as active when it opens.
        globalSettingsStorage.setHasPremium(true)
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // finished and the existing instance is brought forward.
        startActivity(Intent(this, MainActivity::class.java)
            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK))
    }


    companion object {

        private const val TAG = "PayWallActivity"

        fun newIntent(context: Context) = Intent(context, PayWallActivity::class.java)
    }
}
