/*
 * Draws the text twice when stroke colours are set: first a 2 dp outline in the current text
 * colour, then the fill, shaded top to bottom across the view's height. The setters only store
 * their array and invalidate.
 */
package com.sd02.dobhallv.localgame.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.sd02.common.extension.getDp

/** Text filled with a top-to-bottom gradient and outlined in a stroke colour. */
class GradientTextView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatTextView(context, attrs) {

    private var colors: IntArray? = null
    private var strokeColors: IntArray? = null

    fun setGradientColors(colors: IntArray) {
        this.colors = colors
        invalidate()
    }

    /** The outline takes the first colour (the text colour, which the fill's gradient covers). */
    fun setGradientStrokeColors(colors: IntArray) {
        strokeColors = colors
        // Only colors[0] is used; an empty array keeps the old text colour, and onDraw then skips
        // the outline.
        if (colors.isNotEmpty()) setTextColor(colors[0])
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val stroke = strokeColors
        if (stroke != null && stroke.isNotEmpty()) {
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = getDp(2).toFloat()
            // Cleared so the outline uses the text colour, not a gradient left from the last draw.
            paint.shader = null
            super.onDraw(canvas)
            paint.style = Paint.Style.FILL
        }
        val fill = colors
        paint.shader = when {
            fill == null || fill.isEmpty() -> null
            // LinearGradient's array form needs two or more colours, so a single colour is passed
            // as both ends.
            fill.size == 1 -> LinearGradient(0f, 0f, 0f, height.toFloat(), fill[0], fill[0], Shader.TileMode.CLAMP)
            else -> LinearGradient(0f, 0f, 0f, height.toFloat(), fill, null, Shader.TileMode.CLAMP)
        }
        super.onDraw(canvas)
    }
}
