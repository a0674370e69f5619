// Stand-in for XPopup (com.lxj.xpopup), which Maven Central does not serve.
package com.lxj.xpopup.core

import android.content.Context

/** A popup in the middle of the screen. */
abstract class CenterPopupView(context: Context) : BasePopupView(context)
