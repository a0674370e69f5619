package com.sd02.dobhallv.base

import com.sd02.common.base.SimpleFragment
import com.sd02.dobhallv.net.SocketHelper
import com.tencent.mmkv.MMKV

abstract class MyBaseFragment : SimpleFragment() {

    fun <T> saveData(tag: String, data: T) {
        val jsonString = SocketHelper.gson.toJson(data)
        // Same "data_cache" instance that MyBaseActivity.getLocalData reads from.
        MMKV.mmkvWithID("data_cache").putString(tag, jsonString)
    }

    /** Shown by the host screen, over the whole window. */
    fun showTips(tips: String) {
        (mActivity as? MyBaseActivity)?.showTips(tips)
    }
}
