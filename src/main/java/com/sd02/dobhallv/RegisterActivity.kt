/*
 * Runs a sign-up screen that checks the typed username, password pair and real name, then sends
 * them with the phone field through getAgentId. It waits for a RegisterEvent or ErrorEvent, and
 * resends the request until a result arrives or three checks pass without one. The fields
 * requestRegisterTime, isGetRegisterResult and retryTimes are shared by register, the delayed
 * retry checks and the event handler. register must stamp the time before sending, and every
 * result or timeout must reset all three fields so the next tap is accepted.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.BarHide
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.getAgentId
import com.sd02.dobhallv.base.getCmsChargeUrl
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.RegisterEvent
import com.sd02.dobhallv.utils.GlideUtil
import com.tencent.mmkv.MMKV
import java.io.UnsupportedEncodingException
import java.util.Random
import kotlin.math.absoluteValue
import kotlinx.android.synthetic.main.fm_register.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class RegisterActivity : MyBaseActivity() {

    /**
     * Both outcomes mark the result as received, which stops the pending retry check, and restore
     * the button from its loading state.
     */
    override fun processMessageEvent(event: BusEvent) {
        when (event) {

            is ErrorEvent -> {
                isGetRegisterResult = true
                // Zero clears the ten-second throttle in register, so the user can tap again at
                // once.
                requestRegisterTime = 0L
                retryTimes = 0
                showTips(event.error.orEmpty())
                loading.cancelAnimation()
                loading.setGone(false)
                rtvRegister.text = "注册"
            }

            is RegisterEvent -> {
                isGetRegisterResult = true
                requestRegisterTime = 0L
                retryTimes = 0
                loading.cancelAnimation()
                loading.setGone(false)
                rtvRegister.text = "注册"
                // On success the MMKV key last_login_username is set to null before the returned
                // body is stored.
                MMKV.defaultMMKV().putString("last_login_username", null)
                event.bean.body?.let {
                    // registerUserData runs on the IO dispatcher inside lifecycleScope, so it is
                    // cancelled if the activity is destroyed first.
                    lifecycleScope.launch(Dispatchers.IO) {
                        registerUserData(it, this@RegisterActivity)
                    }
                }
            }
        }
    }

    override fun initImmersionBar() {
        immersionBar?.hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            ?.statusBarColorInt(Color.TRANSPARENT)
            ?.fitsSystemWindows(false)
            ?.init()
    }


    override fun getLayoutId() = R.layout.fm_register

    override fun useEventBus() = true

    // Builds a nickname of 1-6 random characters decoded from the GBK range
    fun getRandomNickName(): String{

        val random = Random()
        // nextInt(6) yields 0 to 5, so the nickname has 1 to 6 characters.
        var count = 1 + random.nextInt(6)
        val nickname = StringBuilder()
        while(count != 0){
            val bytes = byteArrayOf(
                ((random.nextInt(39)).absoluteValue + 176).toByte(),
                ((random.nextInt(93)).absoluteValue + 161).toByte()
            )

            var value = ""

            try {
                value = String( bytes, charset( "GBK" ))
            }
            catch (e: UnsupportedEncodingException) {

                e.printStackTrace()
            }

            // Each two-byte decode keeps only its first character.
            nickname.append( value[0])
            count--
        }

        return nickname.toString()
    }

    override fun initData() {
    }

    override fun initView() {
        val logoUrl = MMKV.defaultMMKV().getString("logo_url", null)
        if (!logoUrl.isNullOrBlank()) {
            GlideUtil.loadImg(ivLogo, logoUrl)
        } else {
            // Falls back to a mipmap named by BuildConfig.logo, looked up by name at runtime when
            // no logo URL is stored.
            val logoPic = resources?.getIdentifier(BuildConfig.logo, "mipmap", packageName)
            logoPic?.let {
                ivLogo.setImageResource(it)
            }
        }
    }

    override fun initListener() {
        ivBack.delayClick {
            back2Pre()
        }

        ivEye.setOnClickListener {
            showPwd1 = !showPwd1
            ivEye.setImageResource(
                if (showPwd1) {
                    R.mipmap.ic_open_eye
                } else {
                    R.mipmap.ic_close_eye
                }
            )
            if (showPwd1) {
                etPwd.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                etPwd.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            // Moves the cursor back to the end after the transformation is swapped.
            etPwd.setSelection(etPwd.text?.length ?: 0)
        }

        ivEye2.setOnClickListener {
            showPwd2 = !showPwd2
            ivEye2.setImageResource(
                if (showPwd2) {
                    R.mipmap.ic_open_eye
                } else {
                    R.mipmap.ic_close_eye
                }
            )
            if (showPwd2) {
                etPwd2.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                etPwd2.transformationMethod = PasswordTransformationMethod.getInstance()
            }
            etPwd2.setSelection(etPwd2.text?.length ?: 0)
        }

        ivSelfPlay.delayClick {
            back2Pre()
        }

        ivCallCustom.delayClick {
            toCSPage()
        }

        llLogin.delayClick {
            back2Pre()
        }

        rtvRegister.delayClick {
            register()
        }

        // The Done key on the phone field submits through the same register path, so the same
        // throttle and checks apply.
        etPhone.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                register()
                true
            } else {
                false
            }
        }
    }

    private fun toCSPage() {
        val flag = ActivityFlag.CAN_BACK
        flag.bundle = bundleOf(
            "url" to getCmsChargeUrl(),
            "title" to "客服"
        )
        go2Next(WebViewActivity::class.java, flag)
    }

    private fun register() {
        // Ignores taps within 10 seconds of the last send: sent at t=0, a tap at 4 s returns here,
        // while one at 10 s goes through. A result or timeout resets the time to 0 first.
        if (System.currentTimeMillis() - requestRegisterTime < 10 * 1000) {
            return
        }

        if (!checkRegisterParams()) return

        val userName = etUsername.text.toString()
        val pwd = etPwd.text.toString()
        val mobileCode = etPhone.text.toString()
        val realName = etRealName.text.toString()

        // The flag and the time are set before sending because sendRegisterRequest reads
        // requestRegisterTime as its sentTime.
        isGetRegisterResult = false
        loading.setGone(true)
        loading.playAnimation()
        rtvRegister.text = ""
        requestRegisterTime = System.currentTimeMillis()

        sendRegisterRequest(userName, pwd, mobileCode, realName)
    }

    private fun sendRegisterRequest(
        userName: String,
        pwd: String,
        mobileCode: String,
        realName: String
    ) {
        // Each call, the first and every retry, fetches the agent id again and passes the form
        // values to the callback that sends the request.
        getAgentId(agentIdCallback(userName, pwd, mobileCode, realName))

        // Retry every 3 seconds until a result arrives; give up after 3 attempts. A check left
        // from an earlier attempt (a new tap stamps a new time) neither resends nor counts.
        val sentTime = requestRegisterTime
        App.post(3000) {
            if (!isFinishing) {
                // A result, or a newer tap that changed requestRegisterTime, makes this check do
                // nothing.
                if (!isGetRegisterResult && sentTime == requestRegisterTime) {
                    retryTimes++
                    if (retryTimes >= 3) {
                        requestRegisterTime = 0L
                        retryTimes = 0
                        // View.post runs the timeout message ("request timed out, please retry")
                        // and the button reset on the UI thread.
                        rtvRegister?.post {
                            showTips("请求超时，请重试")
                            loading.cancelAnimation()
                            loading.setGone(false)
                            rtvRegister.text = "注册"
                        }
                        return@post
                    }
                    sendRegisterRequest(userName, pwd, mobileCode, realName)
                }
            }
        }
    }

    /**
     * Counts the checks that found no result for the current request. It is reset to 0 on a result
     * or a timeout.
     */
    private var retryTimes = 0

    /**
     * Set false when a request is sent and true by either result event. The retry check reads it.
     */
    private var isGetRegisterResult = false

    /**
     * The time of the last accepted tap, or 0 when no request is pending.
     */
    private var requestRegisterTime = 0L

    private var showPwd1 = false
    private var showPwd2 = false

    private fun checkRegisterParams(): Boolean {
        val userName = etUsername.text.toString()
        val pwd = etPwd.text.toString()
        val pwd2 = etPwd2.text.toString()
        val realName = etRealName.text.toString()

        // Rules are checked in order, and only the first that fails shows its tip: username, then
        // password, then the match, then real name.
        if (!checkUsernameRule(userName)){
            showTips("用户名请输入6-14位数字和字母的组合")
            return false
        }

        if (!checkPasswordRule(pwd)){
            showTips("密码请输入7-14位数字和字母的组合")
            return false

        }

        if (pwd2 != pwd) {
            showTips("两次密码输入不一致")
            return false
        }

        if (realName.isEmpty()) {
            showTips("请输入真实姓名")
            return false
        }

        return true
    }

    private fun checkUsernameRule(username : String) : Boolean{
        // The length must be 6 to 14 inclusive: five characters fail, and six or fourteen pass.
        if (username.length < 6 || username.length > 14){
            return false
        }

        return true
    }

    private fun checkPasswordRule(password : String) : Boolean{
        // The length must be 7 to 14 inclusive, so a six-character password fails.
        if (password.length < 7 || password.length > 14){
            return false
        }
        return true
    }
}
