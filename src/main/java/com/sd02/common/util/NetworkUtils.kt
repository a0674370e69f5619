/*
 * Checks connectivity through the deprecated activeNetworkInfo; with no active network the
 * null-safe comparison gives false.
 */
package com.sd02.common.util

import android.content.Context
import android.net.ConnectivityManager

object NetworkUtils {

    /** True when the active network is connected. */
    @Suppress("DEPRECATION")
    fun isNetworkConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
