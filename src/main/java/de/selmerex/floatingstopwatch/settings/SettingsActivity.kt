/*
 * Settings screen that hosts SettingsFragment in the container below a toolbar with an up arrow,
 * and shows a banner ad unless the shared settings storage reports premium. In onCreate the
 * activity registers one premium listener with that storage, and in onDestroy it removes that same
 * instance, so the storage stops calling into the activity once it is destroyed.
 */
package de.selmerex.floatingstopwatch.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.application.App

class SettingsActivity : AppCompatActivity() {

    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, SettingsActivity::class.java)
    }

    private val globalStorage by lazy { App.instance.globalSettingsStorage}

    /**
     * The Boolean it receives is ignored, so any call hides the banner. It is kept in a single
     * field so that onDestroy removes the exact instance that onCreate registered.
     */
    private val premiumListener: (Boolean) -> Unit = {
        findViewById<AdView>(R.id.adBanner).visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
        }
        supportFragmentManager.beginTransaction()
            .replace(R.id.container, SettingsFragment())
            .commit()

        // The listener passed to hasPremium stays registered until onDestroy and hides the banner
        // whenever premium status changes later; the returned value decides the initial state.
        if(!hasPremium(premiumListener)) {
            // The banner is shown and sent an ad request only when storage holds no premium flag
            // or holds it as false.
            findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE
            findViewById<AdView>(R.id.adBanner).run {
                loadAd(AdRequest.Builder().build())
            }
        }
    }

    override fun onDestroy() {
        globalStorage.removePremiumListener(premiumListener)
        super.onDestroy()
    }

    private fun hasPremium(action: (Boolean) -> (Unit)): Boolean {
        return globalStorage.hasPremium(action)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Because setDisplayHomeAsUpEnabled is on, the toolbar's up arrow arrives as
        // android.R.id.home and is handled as a back press.
        if(item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
