package com.sd02.common.extension

import android.util.TypedValue
import com.sd02.common.app.App

/** [dp] density-independent pixels in pixels. */
fun getDp(dp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), App.instance.resources.displayMetrics).toInt()

// Same JVM signature as getDp(Int), so it takes another JVM name.
@JvmName("intGetDp")
fun Int.getDp(): Int = getDp(this)

/** [sp] scaled pixels (text sizes) in pixels. */
fun getSp(sp: Int): Int =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp.toFloat(), App.instance.resources.displayMetrics).toInt()

/** The width of the screen in pixels, in its current orientation. */
fun screenWidth(): Int = App.instance.resources.displayMetrics.widthPixels

fun screenHeight(): Int = App.instance.resources.displayMetrics.heightPixels
