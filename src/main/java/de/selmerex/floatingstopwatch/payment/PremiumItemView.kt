/*
 * A reusable row view that inflates its own layout and exposes an image, a title and a subtitle.
 * These values can be set from XML attributes or from code. The properties keep no state of their
 * own and read and write the child views directly.
 */
package de.selmerex.floatingstopwatch.payment

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import de.selmerex.floatingstopwatch.R

class PremiumItemView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // The layout must be inflated before the attributes are applied, because the property
        // setters look up child views that only exist after inflation.
        View.inflate(context, R.layout.item_premium_layout, this)
        if (attrs != null) {
            context.obtainStyledAttributes(attrs, R.styleable.PremiumItemView, defStyleAttr, 0).run {
                image = getDrawable(R.styleable.PremiumItemView_image)
                // If the attribute is missing, getString returns null and the title text is set to
                // null.
                title = getString(R.styleable.PremiumItemView_title)
                subTitle =  getString(R.styleable.PremiumItemView_subTitle)
                // The typed array is recycled only after all three attributes have been read.
                recycle()
            }
        }
    }

    /**
     * No backing field, so the property setters can be called from init even though they are
     * declared below it.
     */
    var image: Drawable?
        get() = findViewById<ImageView>(R.id.imageView).drawable
        set(value) {
            findViewById<ImageView>(R.id.imageView).setImageDrawable(value)
        }

    var title: CharSequence?
        get() = findViewById<TextView>(R.id.titleText).text
        set(value) {
            findViewById<TextView>(R.id.titleText).text = value
        }

    var subTitle: CharSequence?
        get() = findViewById<TextView>(R.id.subTitleText).text
        set(value) {
            findViewById<TextView>(R.id.subTitleText).text = value
        }

}
