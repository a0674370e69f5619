package com.sd02.common.extension

/** The element at [index], or null when the list is null or the index is out of range. */
fun <T> List<T>?.safeGet(index: Int): T? = this?.getOrNull(index)
