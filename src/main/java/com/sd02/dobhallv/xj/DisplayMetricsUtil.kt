/*
 * Converts dp to whole pixels: 10 dp at density 2.75 gives 28.
 */
package com.sd02.dobhallv.xj

import android.content.Context

object DisplayMetricsUtil {
    @JvmStatic
    fun dip2px(context: Context, dp: Float): Int = (dp * context.resources.displayMetrics.density + 0.5f).toInt()
}
