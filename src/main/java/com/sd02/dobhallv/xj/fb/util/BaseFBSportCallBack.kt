package com.sd02.dobhallv.xj.fb.util

import androidx.lifecycle.Observer
import com.sd02.dobhallv.xj.fb.net.FBResult

/** Observes a reply of the FB platform: onSuccess with its data, or onError. */
abstract class BaseFBSportCallBack<T> : Observer<FBResult<T>> {
    abstract fun onSuccess(t: T?)

    abstract fun onError(throwable: Throwable?)

    override fun onChanged(result: FBResult<T>) {
        if (result.error == null) onSuccess(result.data) else onError(result.error)
    }
}
