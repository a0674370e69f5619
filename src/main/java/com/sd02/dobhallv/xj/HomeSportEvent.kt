package com.sd02.dobhallv.xj

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.pm.data.SportOlBean

/** Events between the sports pages, their lists, popups and screens, and the lobby. */
object HomeSportEvent {
    // FB page
    val onFBSeriesBetEvent: MutableLiveData<FBBetMatchInfoBean> = EventLiveData()
    val onFBNormalBetEvent: MutableLiveData<FBBetMatchInfoBean> = EventLiveData()
    val onFBDetailEvent: MutableLiveData<FBHomeListBean.RecordsBean> = EventLiveData()
    val fbGameSelectEvent: MutableLiveData<ArrayList<Int>> = EventLiveData()
    val fbBalanceRefreshEvent: MutableLiveData<Boolean> = EventLiveData()
    val fbSeriesClearAllEvent: MutableLiveData<Boolean> = EventLiveData()
    val fbMoneyChangeEvent: MutableLiveData<Boolean> = EventLiveData()

    // PM page
    val onNormalBetEvent: MutableLiveData<SportOlBean> = EventLiveData()
    val onCollectBetEvent: MutableLiveData<SportOlBean> = EventLiveData()
    val onSeriesAddMatchEvent: MutableLiveData<SportOlBean> = EventLiveData()

    // Balances of the sports wallets, shown by the lobby
    val fbBalanceEvent: MutableLiveData<Double> = EventLiveData()
    val pmBalanceEvent: MutableLiveData<Double> = EventLiveData()
}

/**
 * A LiveData for one-off events: an observer gets only the values set after it subscribed, so a
 * page that subscribes again does not repeat the last bet or pick.
 */
class EventLiveData<T> : MutableLiveData<T>() {
    private var version = 0

    override fun setValue(value: T) {
        version++
        super.setValue(value)
    }

    override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {
        val start = version
        super.observe(owner, object : Observer<T> {
            private var seen = start

            override fun onChanged(t: T) {
                if (version > seen) {
                    seen = version
                    observer.onChanged(t)
                }
            }
        })
    }
}
