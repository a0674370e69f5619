package com.sd02.dobhallv.base

/** The charge page in force, opened as the customer-service page (see getCmsChargeUrl in Ex.kt). */
val cmsChargeUrl: String get() = getCmsChargeUrl()
