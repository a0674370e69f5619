// Stand-in for the CountDownTimerSupport library (in.xiandan:count-down-timer), which Maven Central does not serve.
package `in`.xiandan.countdowntimer

import android.os.Handler
import android.os.Looper

/**
 * Counts [millisInFuture] down on the main thread: onTick at the start and every [countDownInterval]
 * with the time left, onFinish when it runs out, onCancel when stop() ends it early.
 */
class CountDownTimerSupport(private val millisInFuture: Long, private val countDownInterval: Long) {

    private val handler = Handler(Looper.getMainLooper())
    private var listener: OnCountDownTimerListener? = null
    private var millisUntilFinished = millisInFuture
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (millisUntilFinished <= 0) {
                running = false
                listener?.onFinish()
                return
            }
            listener?.onTick(millisUntilFinished)
            millisUntilFinished -= countDownInterval
            handler.postDelayed(this, countDownInterval)
        }
    }

    fun setOnCountDownTimerListener(listener: OnCountDownTimerListener) {
        this.listener = listener
    }

    fun start() {
        if (running) return
        running = true
        millisUntilFinished = millisInFuture
        handler.post(tick)
    }

    fun stop() {
        if (!running) return
        running = false
        handler.removeCallbacks(tick)
        listener?.onCancel()
    }
}
