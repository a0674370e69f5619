package com.sd02.common.extension

import android.graphics.drawable.Drawable
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.sd02.common.glide.GlideRequest

/** Shows [loadingImage] while loading; null or 0 leaves the request as it is. */
fun GlideRequest<Drawable>.applyLoadingImage(loadingImage: Int?): GlideRequest<Drawable> {
    return if (loadingImage != null && loadingImage != 0) placeholder(loadingImage) else this
}

/** Shows [errorImage] when loading fails; null or 0 leaves the request as it is. */
fun GlideRequest<Drawable>.applyErrorImage(errorImage: Int?): GlideRequest<Drawable> {
    return if (errorImage != null && errorImage != 0) error(errorImage) else this
}

/** Center-crops when [centerCrop] is true and rounds the corners when [roundingRadius] is above 0. */
fun GlideRequest<Drawable>.applyTransform(centerCrop: Boolean?, roundingRadius: Int?): GlideRequest<Drawable> {
    val crop = centerCrop == true
    val radius = roundingRadius ?: 0
    return when {
        crop && radius > 0 -> transform(CenterCrop(), RoundedCorners(radius))
        crop -> centerCrop()
        radius > 0 -> transform(RoundedCorners(radius))
        else -> this
    }
}
