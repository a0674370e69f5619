/*
 * Custom layout that shows a pool amount as a row of digit images and a countdown label. setPool
 * rebuilds the digit row on every call. startCountdown replaces any running timer, updates tvTime
 * once per second and calls finishBack when time runs out. Detaching the view stops the timer.
 */
package com.sd02.dobhallv.localgame.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import com.sd02.common.app.App
import com.sd02.common.util.TimeUtils
import com.sd02.dobhallv.R
import `in`.xiandan.countdowntimer.CountDownTimerSupport
import `in`.xiandan.countdowntimer.OnCountDownTimerListener

class NNPoolView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ConstraintLayout(context, attrs) {

    private val tvTime: TextView;
    private val llNumbers: LinearLayoutCompat;
    private var timer: CountDownTimerSupport? = null;
    init {
        LayoutInflater.from(context).inflate(R.layout.view_nn_pool, this, true)
        tvTime = findViewById(com.sd02.ydgjv.R.id.tvTime)
        llNumbers = findViewById(R.id.llNumbers)
    }

    fun setPool(money: Int) {
        llNumbers.removeAllViews()
        val digits = money.toString()
        for (digit in digits.toCharArray()) {
            // The drawable name is built from each character of the amount: 305 loads
            // ic_nn_pool_num3, ic_nn_pool_num0 and ic_nn_pool_num5 in order.
            val id = context.getResources().getIdentifier("ic_nn_pool_num" + digit, "mipmap", App.instance.packageName)
            val imageView = AppCompatImageView(context)
            imageView.setImageResource(id)
            llNumbers.addView(imageView)
        }
    }

    fun startCountdown(time: Long, finishBack: () -> Unit) {
        // The old timer is stopped first so only one timer updates tvTime and a replaced countdown
        // never calls its finishBack.
        timer?.stop();
        timer = null;
        // Seconds become milliseconds with 1 s ticks: an input of 30 gives 30000 ms.
        timer = CountDownTimerSupport(time * 1000, 1000);
        timer?.setOnCountDownTimerListener(object : OnCountDownTimerListener {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates to whole seconds, so 29999 ms displays as 29.
                val text = TimeUtils.FormatMiss(millisUntilFinished / 1000)
                tvTime.text = text;
            }

            override fun onFinish() {
                finishBack()
            }

            // A cancelled countdown does nothing here, so finishBack runs only when the countdown
            // finishes.
            override fun onCancel() {

            }

        });
        timer?.start();
    }

    // The countdown ends with the view, so it no longer ticks or calls finishBack.
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        timer?.stop();
        timer = null;
    }

}
