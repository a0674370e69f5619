package com.sd02.dobhallv

import android.os.Bundle
import android.widget.TextView
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseFragment
import com.sd02.dobhallv.base.isLogin
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.net.Api

/**
 * 我的: the account's name and one row per account screen. Shown while logged in, it asks for the
 * account info (get_account), which the profile screens read from Constants.curUserInfo; a user who
 * is not logged in is sent to log in first.
 */
class MineFragment : MyBaseFragment() {

    override fun getLayoutId(): Int = R.layout.fm_mine

    override fun useEventBus(): Boolean = true

    override fun initView() {
    }

    override fun initData() {
    }

    override fun initListener() {
        listOf(
            R.id.tvPersonInfo to PersonInfoActivity::class.java,
            R.id.tvAddress to AddressListActivity::class.java,
            R.id.tvGameRecord to GameRecordCategoryActivity::class.java,
            R.id.tvExtension to MyExtensionActivity::class.java
        ).forEach { (id, cls) ->
            requireView().findViewById<TextView>(id).delayClick {
                go2Next(if (isLogin()) cls else LoginActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
            }
        }
    }

    override fun onUserVisibilityChanged(userVisible: Boolean) {
        if (userVisible) {
            showName()
            if (isLogin()) Api.getAccountInfo()
        }
    }

    override fun processMessageEvent(event: BusEvent) {
        if (event is AccountInfoInfoEvent) {
            Constants.curUserInfo = event.accountInfoBean.body
            showName()
        }
    }

    private fun showName() {
        val info = Constants.curUserInfo
        requireView().findViewById<TextView>(R.id.tvMineName).text =
            if (isLogin() && info != null) "${info.nickname.orEmpty()}  ID：${info.userid}" else "未登录"
    }
}
