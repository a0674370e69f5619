package com.sd02.dobhallv.xj

import androidx.lifecycle.Observer
import com.sd02.dobhallv.xj.pm.net.PmResult

/** Observes a PM reply that must carry data: [onSuccess] with the data, else [onError] (also for a reply without data). */
abstract class BaseOBPBCallBack<T : Any> : Observer<PmResult<T>> {
    abstract fun onSuccess(t: T)

    abstract fun onError(e: Throwable?)

    override fun onChanged(result: PmResult<T>) {
        val data = result.data
        if (result.error == null && data != null) onSuccess(data) else onError(result.error)
    }
}
