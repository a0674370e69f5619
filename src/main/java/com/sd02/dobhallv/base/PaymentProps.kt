package com.sd02.dobhallv.base

import android.widget.ImageView

/** The recharge customer-service page in force (see getPaymentServiceUrl in Ex.kt). */
val paymentServiceUrl: String get() = getPaymentServiceUrl()

/** [ImageView.loadUrl] with the view passed as the first argument. */
fun loadUrl(imageView: ImageView, address: String?, roundingRadius: Int?, loadingImage: Int?) {
    imageView.loadUrl(address, roundingRadius, loadingImage)
}
