package com.sd02.dobhallv.xj

import androidx.lifecycle.MutableLiveData

/** One LiveData per key, whatever value type it is asked for; used for live odds of one market or option. */
class LiveDataBus private constructor() {
    private val bus = HashMap<String?, MutableLiveData<Any?>>()

    @Suppress("UNCHECKED_CAST")
    fun <T> with(key: String?, type: Class<T>): MutableLiveData<T> =
        synchronized(bus) { bus.getOrPut(key) { MutableLiveData() } } as MutableLiveData<T>

    fun with(key: String?): MutableLiveData<Any?> = synchronized(bus) { bus.getOrPut(key) { MutableLiveData() } }

    companion object {
        private val instance = LiveDataBus()

        @JvmStatic
        fun get(): LiveDataBus = instance
    }
}
