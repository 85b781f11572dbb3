/*
 * Shows a colour swatch in a preference row and, when clicked, opens an alpha-enabled colour
 * picker dialog or, without premium, the pay wall. The chosen colour goes only to
 * onPreferenceChangeListener. The owner has to call setColor to store it and repaint the swatch.
 */
package de.selmerex.floatingstopwatch.main

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder
import com.rarepebble.colorpicker.ColorPickerView
import com.rarepebble.colorpicker.ForegroundImageView
import de.selmerex.floatingstopwatch.R
import de.selmerex.floatingstopwatch.payment.PayWallActivity

class ColorPreference : Preference {

    /**
     * Premium is assumed by default, so the picker opens unless the owner replaces this provider.
     */
    var premiumProvider: () -> Boolean = { true }
    private var colorView: ForegroundImageView? = null
    private var view: View? = null
    private var color = Color.WHITE

    /**
     * Every constructor sets the same swatch layout and click handler, so the constructor chosen
     * from XML does not change behaviour.
     */
    constructor(context: Context?) : super(context) {
        widgetLayoutResource = R.layout.preference_color
        onPreferenceClickListener = OnPreferenceClickListener { onColorClick(it) }
    }

    constructor(context: Context?, attrs: AttributeSet?) : super(context, attrs) {
        widgetLayoutResource = R.layout.preference_color
        onPreferenceClickListener = OnPreferenceClickListener { onColorClick(it) }
    }

    constructor(context: Context?, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        widgetLayoutResource = R.layout.preference_color
        onPreferenceClickListener = OnPreferenceClickListener { onColorClick(it) }
    }

    constructor(
        context: Context?, attrs: AttributeSet?,
        defStyleAttr: Int, defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        widgetLayoutResource = R.layout.preference_color
        onPreferenceClickListener = OnPreferenceClickListener { onColorClick(it) }
    }

    /**
     * Returning true marks the click as handled on both the picker and the pay wall path.
     */
    private fun onColorClick(preference: Preference): Boolean {
        if (premiumProvider.invoke()) {
            val picker = ColorPickerView(context).apply {
                setColor(this@ColorPreference.color)
                showAlpha(true)
                showHex(false)
            }
            AlertDialog.Builder(context)
                .setTitle(null)
                .setView(picker)
                .setPositiveButton(R.string.ok) { _, _ ->
                    onPreferenceChangeListener.onPreferenceChange(this, picker.color)
                }
                .setNegativeButton(R.string.cancel) { dialog: DialogInterface, which: Int -> dialog.cancel() }
                .show()
        } else {
            context.startActivity(PayWallActivity.newIntent(context))
        }
        return true
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder?) {
        super.onBindViewHolder(holder)
        view = holder?.itemView
        colorView = view?.findViewById(R.id.colorView)
        // A recycled row may show another preference's colour, so the swatch is always painted.
        if (colorView != null) {
            colorView?.foreground = ColorDrawable(color)
        }
    }

    /**
     * Before the row is bound colorView is null, so only the field changes and onBindViewHolder
     * paints it later.
     */
    fun setColor(color: Int) {
        this.color = color
        colorView?.foreground = ColorDrawable(color)
    }

}
