package com.sd02.dobhallv

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup
import com.sd02.common.base.ActivityFlag
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.net.SocketHelper
import com.tencent.mmkv.MMKV

/**
 * Points the app at other servers: mode 0 uses the built-in addresses, 1 fetches the config from
 * the given xml URL, 2 also takes the host list from the given conf URL, 3 connects straight to
 * the given ip:port. The agent id and open-id suffix may be overridden too.
 */
class TestModeActivity : MyBaseActivity() {

    private val modeIds = intArrayOf(R.id.rbMode0, R.id.rbMode1, R.id.rbMode2, R.id.rbMode3)

    private val keys = mapOf(
        R.id.etXml to "test_mode_xml",
        R.id.etConf to "test_mode_conf",
        R.id.etIpAndPort to "test_mode_ip_and_port",
        R.id.etMainAgentId to "test_mode_main_agent_id",
        R.id.etOpenIdName to "test_mode_open_id_name"
    )

    override fun getLayoutId(): Int = R.layout.act_test_mode

    override fun initView() {
        val mmkv = MMKV.defaultMMKV()
        findViewById<RadioButton>(modeIds[mmkv.getInt("user_test_mode", 0)]).isChecked = true
        keys.forEach { (id, key) -> findViewById<EditText>(id).setText(mmkv.getString(key, null)) }
    }

    override fun initData() {
    }

    override fun initListener() {
        findViewById<View>(R.id.rtvLogs).delayClick { go2Next(LogsActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle())) }
        findViewById<View>(R.id.rtvSave).delayClick {
            val mmkv = MMKV.defaultMMKV()
            mmkv.putInt("user_test_mode", modeIds.indexOf(findViewById<RadioGroup>(R.id.rgMode).checkedRadioButtonId))
            keys.forEach { (id, key) ->
                mmkv.putString(key, findViewById<EditText>(id).text.toString().trim().ifEmpty { null })
            }
            SocketHelper.testModeRestart()
            back2Pre()
        }
    }
}
