/*
 * Hosts the settings screen for one stopwatch. The intent's mode chooses the floating or the
 * notification fragment, and the stopwatch id is passed on to it. A banner ad is loaded only when
 * the global settings report no premium. A listener registered with the same call hides the banner
 * if premium arrives later, and that listener is removed in onDestroy.
 */
package de.selmerex.floatingstopwatch.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceFragmentCompat
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.analytics.Analytics
import de.selmerex.floatingstopwatch.analytics.opened_edit_screen
import de.selmerex.floatingstopwatch.application.App
import de.selmerex.floatingstopwatch.main.notification.EditNotificationStopwatchFragment
import de.selmerex.floatingstopwatch.storage.GlobalSettingsStorage

class EditStopwatchActivity : AppCompatActivity() {

    companion object {
        private const val ID = "stopwatch_id"
        private const val MODE = "mode"

        @JvmStatic
        fun newIntent(context: Context, stopwatchId: Int, mode: Mode): Intent {
            return Intent(context, EditStopwatchActivity::class.java).apply {
                putExtra(ID, stopwatchId)
                putExtra(MODE, mode)
            }
        }
    }

    private val globalStorage: GlobalSettingsStorage by lazy {
        App.getInstance().globalSettingsStorage
    }

    /**
     * The Boolean is ignored, so the banner is hidden every time the storage calls this listener.
     */
    private val premiumListener: (Boolean) -> Unit = {
        findViewById<AdView>(R.id.adBanner).visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_stopwatch)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The cast to non-null Mode fails if the intent lacks the MODE extra, while a missing id
        // only falls back to -1.
        val fragment: PreferenceFragmentCompat = when (intent.getSerializableExtra(MODE) as Mode) {
            Mode.FLOATING -> EditFloatingStopwatchFragment.newInstance(
                intent.getIntExtra(
                    ID,
                    -1
                )
            )
            Mode.NOTIFICATION -> EditNotificationStopwatchFragment.newInstance(
                intent.getIntExtra(
                    ID,
                    -1
                )
            )
        }
        supportFragmentManager.beginTransaction().replace(R.id.container, fragment).commit()

        // The listener hides the banner if premium is reported before onDestroy, while the
        // returned value decides whether an ad is loaded now.
        if (!hasPremium(premiumListener)) {
            findViewById<AdView>(R.id.adBanner).visibility = View.VISIBLE
            findViewById<AdView>(R.id.adBanner).loadAd(AdRequest.Builder().build())
        }

        Analytics.logEvent(opened_edit_screen)
    }

    override fun onDestroy() {
        // The storage holds this listener, which touches this activity's views, so it is removed
        // before the activity goes away.
        globalStorage.removePremiumListener(premiumListener)
        super.onDestroy()
    }

    /**
     * Besides returning the current state, this registers action with the global storage for later
     * premium changes.
     */
    private fun hasPremium(action: (Boolean) -> Unit): Boolean {
        return globalStorage.hasPremium(action)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The up arrow simply finishes this activity instead of navigating to a parent.
            android.R.id.home -> {
                finish()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    enum class Mode {
        FLOATING,
        NOTIFICATION
    }
}
