package com.sd02.dobhallv.localgame.widgets

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import java.math.BigDecimal
import java.math.RoundingMode

/** A round's result by a seat: the win or lose mark [iv] and the amount [tv], counting up to it. */
class RunNumberView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayoutCompat(context, attrs) {

    val iv = AppCompatImageView(context)
    val tv = GradientTextView(context)

    private var win = 0.0
    private var showNum = "0"
    private var decimals = 0

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        tv.textSize = 18f
        addView(iv)
        addView(tv)
    }

    /** The amount the count runs up to. */
    fun setWin(win: Double) {
        this.win = win
    }

    /** The text shown at the end, with [decimals] digits after the point (e.g. "12.5", 2: "12.50"). */
    fun setShowNum(num: String, decimals: Int) {
        showNum = num
        this.decimals = decimals
        tv.text = format(BigDecimal.ZERO)
    }

    private fun format(value: BigDecimal): String = value.setScale(decimals, RoundingMode.HALF_UP).toPlainString()

    /** Counts from 0 to the amount in 0.8 s and ends on the shown text. */
    fun startRun() {
        ValueAnimator.ofFloat(0f, win.toFloat()).apply {
            duration = 800
            addUpdateListener { tv.text = format(BigDecimal(it.animatedValue.toString())) }
            addListener(object : android.animation.AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: android.animation.Animator) {
                    tv.text = format(BigDecimal(showNum))
                }
            })
            start()
        }
    }
}
