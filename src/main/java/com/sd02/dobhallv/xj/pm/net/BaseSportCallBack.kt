package com.sd02.dobhallv.xj.pm.net

import androidx.lifecycle.Observer

/** Observes a PM reply: [onSuccess] with its data (which may be null), or [onError]. */
abstract class BaseSportCallBack<T> : Observer<PmResult<T>> {
    abstract fun onSuccess(t: T)

    abstract fun onError(throwable: Throwable?)

    @Suppress("UNCHECKED_CAST")
    override fun onChanged(result: PmResult<T>) {
        if (result.error != null) onError(result.error) else onSuccess(result.data as T)
    }
}
