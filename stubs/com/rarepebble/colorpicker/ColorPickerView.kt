// Working replacement for the rarepebble colour picker, which is not served here: the app's picker
// layout (databinding/PickerBinding) with hue and saturation, value and alpha that really pick.
package com.rarepebble.colorpicker

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import androidx.core.view.isVisible
import de.selmerex.floatingstopwatch.databinding.PickerBinding

class ColorPickerView(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val binding = PickerBinding.inflate(LayoutInflater.from(context), this, true)
    private val hsv = floatArrayOf(0f, 0f, 1f)
    private var alpha = 255

    init {
        binding.hueSatView.onPick = { x, y -> hsv[0] = x * 360f; hsv[1] = 1f - y; update() }
        binding.valueView.onPick = { x, _ -> hsv[2] = x; update() }
        binding.alphaView.onPick = { x, _ -> alpha = (x * 255).toInt(); update() }
        binding.hueSatView.setColors(IntArray(7) { Color.HSVToColor(floatArrayOf(it * 60f, 1f, 1f)) })
        update()
    }

    val color: Int
        get() = Color.HSVToColor(alpha, hsv)

    fun setColor(color: Int) {
        Color.colorToHSV(color, hsv)
        alpha = Color.alpha(color)
        update()
    }

    fun showAlpha(show: Boolean) {
        binding.alphaView.isVisible = show
    }

    fun showHex(show: Boolean) {
        binding.hexEdit.isVisible = show
    }

    private fun update() {
        val opaque = Color.HSVToColor(hsv)
        binding.valueView.setColors(intArrayOf(Color.BLACK, Color.HSVToColor(floatArrayOf(hsv[0], hsv[1], 1f))))
        binding.alphaView.setColors(intArrayOf(Color.TRANSPARENT, opaque))
        binding.swatchView.setColors(intArrayOf(color, color))
        // The hex field only displays the colour: nothing reads text typed into it. The rarepebble
        // picker differs, since editing its hex field sets the colour.
        binding.hexEdit.setText(String.format("%08X", color))
    }
}
