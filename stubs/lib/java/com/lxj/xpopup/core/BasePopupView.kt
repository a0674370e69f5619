// Stand-in for XPopup (com.lxj.xpopup), which Maven Central does not serve.
package com.lxj.xpopup.core

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * A popup laid over the activity's content: a dimmed cover with the popup's own layout
 * (getImplLayoutId) inside. show() adds it (onCreate runs the first time), dismiss() removes it
 * and calls onDismiss(); a tap on the cover dismisses it when the builder allows.
 */
abstract class BasePopupView(context: Context) : FrameLayout(context) {
    var popupInfo: PopupInfo = PopupInfo()
    private var created = false

    var isShow = false
        private set

    protected abstract fun getImplLayoutId(): Int

    /** Gravity of the popup's layout in the cover. */
    protected open fun getPopupGravity(): Int = Gravity.CENTER

    protected open fun onCreate() {}

    protected open fun onDismiss() {}

    fun show(): BasePopupView {
        if (isShow) return this
        val activity = context as? Activity ?: return this
        if (!created) {
            created = true
            setBackgroundColor(Color.parseColor("#80000000"))
            val content = LayoutInflater.from(context).inflate(getImplLayoutId(), this, false)
            val width = if (popupInfo.maxWidth > 0) popupInfo.maxWidth else ViewGroup.LayoutParams.MATCH_PARENT
            addView(content, LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT, getPopupGravity()))
            content.isClickable = true
            onCreate()
        }
        activity.findViewById<ViewGroup>(android.R.id.content)
            .addView(this, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        isShow = true
        return this
    }

    open fun dismiss() {
        if (!isShow) return
        isShow = false
        (parent as? ViewGroup)?.removeView(this)
        onDismiss()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_UP && popupInfo.dismissOnTouchOutside) dismiss()
        return true
    }
}
