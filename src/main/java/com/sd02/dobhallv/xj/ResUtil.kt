/*
 * Looks up resources through the application context App.instance, so callers need no Context of
 * their own.
 */
package com.sd02.dobhallv.xj

import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.core.content.ContextCompat
import com.sd02.common.app.App

/** Colours and drawables of the app's resources. */
object ResUtil {
    /**
     * The colour comes back as a packed ARGB int.
     */
    @JvmStatic
    fun getColor(@ColorRes id: Int): Int = ContextCompat.getColor(App.instance, id)

    @JvmStatic
    fun getDrawable(@DrawableRes id: Int): Drawable? = ContextCompat.getDrawable(App.instance, id)
}
