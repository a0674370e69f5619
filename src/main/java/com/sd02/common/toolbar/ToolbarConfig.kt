/*
 * Builds a screen's content view in code: a bar with a back button on the left and the centred
 * title, stacked above the inflated layout, which takes the remaining height.
 */
package com.sd02.common.toolbar

import android.app.Activity
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/** A title bar above a screen's layout: a back button and the centred [title]. */
class ToolbarConfig(val title: String) {

    /** The screen's content: the bar, then [layoutId] filling the rest. Back finishes [activity]. */
    fun wrap(activity: Activity, layoutId: Int): View {
        // Converts the 48 dp bar height and button width to pixels; at density 2.0 both are 96 px.
        val dp = activity.resources.displayMetrics.density
        val bar = FrameLayout(activity).apply {
            setBackgroundColor(Color.parseColor("#1B1F2A"))
            addView(TextView(activity).apply {
                text = "‹"
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 28f)
                gravity = Gravity.CENTER
                // Finishes the activity directly instead of going through the system back
                // handling.
                setOnClickListener { activity.finish() }
            }, FrameLayout.LayoutParams((48 * dp).toInt(), ViewGroup.LayoutParams.MATCH_PARENT))
            addView(TextView(activity).apply {
                text = title
                setTextColor(Color.WHITE)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        return LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(bar, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (48 * dp).toInt()))
            // The layout is inflated with this LinearLayout as parent so its layout params
            // resolve, but it is not attached there; it is then added with height 0 and weight 1
            // so that it fills whatever the bar leaves.
            addView(LayoutInflater.from(activity).inflate(layoutId, this, false),
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }
}
