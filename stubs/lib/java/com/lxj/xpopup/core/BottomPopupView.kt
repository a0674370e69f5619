// Stand-in for XPopup (com.lxj.xpopup), which Maven Central does not serve.
package com.lxj.xpopup.core

import android.content.Context
import android.view.Gravity

/** A popup at the bottom of the screen. */
abstract class BottomPopupView(context: Context) : BasePopupView(context) {
    override fun getPopupGravity(): Int = Gravity.BOTTOM
}
