// Working replacement for the rarepebble colour picker, which is not served here: the app's picker
// layout (databinding/PickerBinding) with hue and saturation, value and alpha that really pick.
package com.rarepebble.colorpicker

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

/** Draws a left-to-right gradient; a touch reports where it fell, from 0 to 1 on each axis. */
open class GradientView(context: Context, attrs: AttributeSet?) : View(context, attrs) {
    var onPick: ((x: Float, y: Float) -> Unit)? = null
    private val paint = Paint()
    private var colors = intArrayOf(0, 0)

    fun setColors(colors: IntArray) {
        this.colors = colors
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Draws one horizontal gradient only, so saturation is never shaded from top to bottom,
        // though touch height still sets it.
        paint.shader = LinearGradient(0f, 0f, width.toFloat(), 0f, colors, null, Shader.TileMode.CLAMP)
        canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), paint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (width == 0 || height == 0) return false
        onPick?.invoke((event.x / width).coerceIn(0f, 1f), (event.y / height).coerceIn(0f, 1f))
        return true
    }
}

/** Hue runs left to right, saturation from full at the top to none at the bottom. */
class HueSatView(context: Context, attrs: AttributeSet? = null) : GradientView(context, attrs)

class ValueView(context: Context, attrs: AttributeSet? = null) : GradientView(context, attrs)

class AlphaView(context: Context, attrs: AttributeSet? = null) : GradientView(context, attrs)

/** Shows the picked colour. */
class SwatchView(context: Context, attrs: AttributeSet? = null) : GradientView(context, attrs)

/** An ImageView whose foreground drawable (the code sets a colour) is drawn over it. */
class ForegroundImageView(context: Context, attrs: AttributeSet? = null) : androidx.appcompat.widget.AppCompatImageView(context, attrs)
