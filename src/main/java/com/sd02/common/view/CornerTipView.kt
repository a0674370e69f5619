package com.sd02.common.view

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatTextView

/** A small red label for a corner of a tile (e.g. a bonus "赠10%"). */
class CornerTipView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {

    var tipContent: String = ""
        set(value) {
            field = value
            text = value
        }

    init {
        gravity = Gravity.CENTER
        textSize = 10f
        setTextColor(Color.WHITE)
        setBackgroundColor(Color.parseColor("#E94F4F"))
        setPadding(6, 2, 6, 2)
    }
}
