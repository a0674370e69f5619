// Stand-in for the CountDownTimerSupport library (in.xiandan:count-down-timer), which Maven Central does not serve.
package `in`.xiandan.countdowntimer

interface OnCountDownTimerListener {
    fun onTick(millisUntilFinished: Long)

    fun onFinish()

    fun onCancel()
}
