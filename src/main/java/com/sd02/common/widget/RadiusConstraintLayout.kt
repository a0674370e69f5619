package com.sd02.common.widget

import android.content.Context
import android.util.AttributeSet
import androidx.constraintlayout.widget.ConstraintLayout
import com.aries.ui.view.radius.delegate.RadiusViewDelegate

/** A ConstraintLayout whose shape background (fill and stroke colours) is set through [delegate]. */
class RadiusConstraintLayout(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    val delegate = RadiusViewDelegate(this)
}
