/*
 * Shows a rate-us screen and acts on the user's star choice. Opening the screen records that the
 * prompt was shown. Below four stars, the button opens an email chooser for feedback. At four or
 * more stars, it opens the rating page and marks the app as rated.
 */
package de.selmerex.floatingstopwatch.rate

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import de.selmerex.floatingstopwatch.R

class RatingActivity : AppCompatActivity() {

    companion object {

        fun newIntent(context: Context) = Intent(context, RatingActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_rate_us)
        // Stamps the prompt time, so the ten-day wait in RatingHelper starts over each time this
        // screen opens.
        RatingHelper.showedPrompt()

        findViewById<Button>(R.id.rateUs).setOnClickListener {
            // The rating is read when the button is tapped, not stored by the change listener. For
            // example, 3.5 stars sends feedback and 4.0 opens the rating link.
            if (findViewById<RatingBar>(R.id.ratingBar).rating < 4) {
                val sendMail = Intent(Intent.ACTION_VIEW)
                val emailData = "mailto:feedback@mail.example?subject=" + Uri.encode(getString(
                    R.string.feedback_email_subject))
                sendMail.data = Uri.parse(emailData)
                startActivity(Intent.createChooser(sendMail, ""))
            } else {
                rateNow()
                RatingHelper.rated()
            }
        }

        findViewById<ImageView>(R.id.close).setOnClickListener {
            finish()
        }

        // Only user-driven changes update the UI. The button and close icon become visible on the
        // first rating the user sets, and the button text follows the same below-four split as the
        // click handler.
        findViewById<RatingBar>(R.id.ratingBar).setOnRatingBarChangeListener { _, rating, fromUser ->
            if (fromUser) {
                findViewById<Button>(R.id.rateUs).visibility = View.VISIBLE
                findViewById<ImageView>(R.id.close).visibility = View.VISIBLE
                if (rating < 4) {
                    findViewById<Button>(R.id.rateUs).setText(R.string.contact_us)
                    findViewById<TextView>(R.id.contactUsText).visibility = View.VISIBLE
                } else {
                    findViewById<Button>(R.id.rateUs).setText(R.string.title_rate)
                    findViewById<TextView>(R.id.contactUsText).visibility = View.GONE
                }
            }
        }
    }

    private fun rateNow() {
        val url = getString(R.string.rating_link)
        // The package name is appended to the rating_link string to form the target URI. NEW_TASK
        // starts the viewer in its own task.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url + packageName))
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }
}
