// Stand-in for ShadowLayout (com.lihang.ShadowLayout), which Maven Central does not serve.
package com.lihang

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A frame drawn with a shadow; here a plain frame, used as a view that is shown, hidden and clicked. */
class ShadowLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs)
