package com.sd02.dobhallv.utils

import android.widget.ImageView
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.sd02.common.glide.GlideApp

object GlideUtil {

    /**
     * Loads [url] into [view]. A [width] and [height] above 0 set the decoded size, a [radius] above 0
     * crops to the center and rounds the corners, and a [placeholder] other than 0 shows while loading.
     */
    fun loadImg(
        view: ImageView,
        url: String?,
        width: Int = 0,
        height: Int = 0,
        radius: Int = 0,
        placeholder: Int = 0
    ) {
        var request = GlideApp.with(view).load(url)
        if (placeholder != 0) {
            request = request.placeholder(placeholder)
        }
        if (width > 0 && height > 0) {
            request = request.override(width, height)
        }
        if (radius > 0) {
            request = request.transform(CenterCrop(), RoundedCorners(radius))
        }
        request.into(view)
    }

    /**
     * Loads [url] into [view] at its own size, showing [errorImage] (when not 0) while loading and
     * when it fails. A [width] and [height] above 0 set the decoded size and a [radius] above 0
     * rounds the corners, as in loadImg.
     */
    fun loadOriginalImg(view: ImageView, url: String?, width: Int, height: Int, radius: Int, errorImage: Int) {
        var request = GlideApp.with(view).load(url)
        if (errorImage != 0) {
            request = request.placeholder(errorImage).error(errorImage)
        }
        if (width > 0 && height > 0) {
            request = request.override(width, height)
        }
        if (radius > 0) {
            request = request.transform(RoundedCorners(radius))
        }
        request.into(view)
    }
}
