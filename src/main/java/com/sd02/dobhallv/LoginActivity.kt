/*
 * Runs the login screen. It restores the saved username and, if asked, the password from MMKV,
 * checks the length of both inputs and sends a login request through Api. It then waits for a
 * LoginEvent or ErrorEvent on the event bus. Three fields tie the flow together: requestLoginTime,
 * isGetLoginResult and retryTimes. login stamps requestLoginTime, and sendLoginRequest re-sends on
 * a 3-second timer until a bus event arrives or three checks have passed. Both the bus handler and
 * the timeout path clear the stamp and the counter, which lets the next tap go through at once.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.os.bundleOf
import androidx.lifecycle.lifecycleScope
import com.airbnb.lottie.LottieAnimationView
import com.aries.ui.view.radius.RadiusTextView
import com.gyf.immersionbar.BarHide
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.cmsChargeUrl
import com.sd02.dobhallv.base.mainAgentId
import com.sd02.dobhallv.base.openIdName
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.utils.GlideUtil
import com.tencent.mmkv.MMKV
import java.io.UnsupportedEncodingException
import java.nio.charset.Charset
import java.util.Random
import kotlinx.coroutines.launch

class LoginActivity: MyBaseActivity() {

    /**
     * Time of the last accepted login tap, or 0 when idle. login ignores taps within 10000 ms of
     * it, and each timer check compares it to tell its own attempt from a newer one.
     */
    private var requestLoginTime = 0L
    /**
     * Set by either bus event and cleared by login. A pending timer check that sees it set stops
     * re-sending.
     */
    private var isGetLoginResult = false
    /**
     * Logo taps counted across the life of the screen. There is no time window, and the count only
     * resets on reaching 5.
     */
    private var clickCount = 0

    /**
     * Both event types restore the idle state: the spinner is stopped and hidden, the button text
     * is back and the retry state is cleared. Only a LoginEvent whose result is "ok" with a
     * non-null body goes on to processLoginResult. Any other LoginEvent shows its result text as a
     * tip, and shows nothing when that text is null.
     */
    override fun processMessageEvent(event: BusEvent) {
        if (event is LoginEvent) {
            isGetLoginResult = true
            requestLoginTime = 0L
            retryTimes = 0
            findViewById<LottieAnimationView>(R.id.loading).cancelAnimation()
            findViewById<LottieAnimationView>(R.id.loading).setGone(false)
            findViewById<RadiusTextView>(R.id.rtvLogin).setText("登录")
            if (event.userBean.result == "ok" && event.userBean.body != null) {
                lifecycleScope.launch {
                    processLoginResult(event,this@LoginActivity)
                }
            } else {
                event.userBean.result?.run { showTips(this) }
            }
        } else if (event is ErrorEvent) {
            isGetLoginResult = true
            requestLoginTime = 0L
            retryTimes = 0
            findViewById<LottieAnimationView>(R.id.loading).cancelAnimation()
            findViewById<LottieAnimationView>(R.id.loading).setGone(false)
            findViewById<RadiusTextView>(R.id.rtvLogin).setText("登录")
        }
    }

    /**
     * Builds 1 to 6 characters, one per loop, from a random two-byte GBK pair in each case.
     */
    fun getRandomNickName(): String {
        val random = Random()

        // 定制1-6个字符
        var nums = random.nextInt(6) + 1

        val gbkNickname = StringBuilder()
        while (nums != 0) {
            // 生成区码 176-214  39个区
            val hcode = (176 + Math.abs(random.nextInt(39))).toByte()

            // 生成位码 161-253 93个位
            val lcode = (161 + Math.abs(random.nextInt(93))).toByte()

            val value = byteArrayOf(hcode, lcode)
            var str = ""
            try {
                // GBK是编码方案，一个汉字占2个字节，UTF-8占3个字节
                str = String(value, Charset.forName("GBK"))
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
            }

            // Only the first decoded character is kept, so each pair adds one character.
            gbkNickname.append(str[0])
            nums--
        }
        return gbkNickname.toString()
    }

    override fun getLayoutId(): Int = R.layout.act_login

    override fun useEventBus() = true

    override fun initData() {}

    override fun initView() {
        // A stored logo URL takes priority. Otherwise the mipmap named by BuildConfig.logo is
        // looked up by name at runtime.
        val logoUrl = MMKV.defaultMMKV().getString("logo_url", null)
        if(logoUrl.isNullOrBlank().not()) {
            GlideUtil.loadImg(findViewById(R.id.ivLogo), logoUrl)
        } else {
            resources?.getIdentifier(BuildConfig.logo, "mipmap",packageName)?.run { findViewById<AppCompatImageView>(R.id.ivLogo).setImageResource(this) }
        }
        val lastLoginUsername = MMKV.defaultMMKV().getString("last_login_username", null)
        findViewById<EditText>(R.id.etUsername).setText(lastLoginUsername)
        // The saved password is only filled in when the remember flag was stored as true, and the
        // checkbox icon is synced to match.
        rememberPwd = MMKV.defaultMMKV().getBoolean("remember_pwd", false)
        if(rememberPwd) {
            val lastLoginPwd = MMKV.defaultMMKV().getString("last_login_pwd", null)
            findViewById<EditText>(R.id.etPwd).setText(lastLoginPwd)
            setRememberPwd()
        }
    }

    override fun initImmersionBar() {
        getImmersionBar()?.hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
            ?.statusBarColorInt(Color.TRANSPARENT)
            ?.fitsSystemWindows(false)
            ?.init()
    }

    private var rememberPwd = false
    private var showPwd = false
    override fun initListener() {
        findViewById<AppCompatImageView>(R.id.ivBack).delayClick {
            back2Pre()
        }
        findViewById<AppCompatImageView>(R.id.ivEye).setOnClickListener {
            showPwd = !showPwd
            findViewById<AppCompatImageView>(R.id.ivEye).setImageResource(if(showPwd) R.mipmap.ic_open_eye else R.mipmap.ic_close_eye)
            if(showPwd) {
                findViewById<EditText>(R.id.etPwd).setTransformationMethod(HideReturnsTransformationMethod.getInstance())
            } else {
                findViewById<EditText>(R.id.etPwd).setTransformationMethod(PasswordTransformationMethod.getInstance())
            }
            // Puts the cursor at the end of the text after the display mode is switched.
            findViewById<EditText>(R.id.etPwd).setSelection(findViewById<EditText>(R.id.etPwd).text?.length?:0)
        }
        findViewById<TextView>(R.id.tvRememberPwd).delayClick {
            rememberPwd = !rememberPwd
            setRememberPwd()
        }
        findViewById<TextView>(R.id.tvForgetPwd).delayClick {
            toCSPage()
        }
        findViewById<AppCompatImageView>(R.id.ivSelfPlay).delayClick {
            back2Pre()
        }
        findViewById<AppCompatImageView>(R.id.ivCallCustom).delayClick {
            toCSPage()
        }
        findViewById<RadiusTextView>(R.id.rtvLogin).delayClick {
            login()
        }
        findViewById<RadiusTextView>(R.id.rtvRegister).delayClick {
            go2Next(RegisterActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
        }
        // 连续点击logo 5次进入测试模式
        findViewById<AppCompatImageView>(R.id.ivLogo).setOnClickListener {
            clickCount++
            if(clickCount>=5) {
                clickCount = 0
                go2Next(TestModeActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
            }
        }
        // The keyboard's Done action on the password field starts the same login as the button.
        findViewById<EditText>(R.id.etPwd).setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                login()
                true
            } else {
                false
            }
        }
    }

    private fun toCSPage() {
        val flag = ActivityFlag.CAN_BACK
        // The support page opens in WebViewActivity using cmsChargeUrl.
        flag.bundle = bundleOf("url" to cmsChargeUrl, "title" to "客服")
        go2Next(WebViewActivity::class.java, flag)
    }

    private fun setRememberPwd() {
        findViewById<TextView>(R.id.tvRememberPwd).setCompoundDrawablesRelativeWithIntrinsicBounds(if(rememberPwd) R.mipmap.ic_select else R.mipmap.ic_unselect, 0, 0, 0)
    }

    private fun login() {
        // Ignores taps within 10 s of an accepted one. For example, a tap 4000 ms after the stamp
        // returns here, while a reset stamp of 0 always passes.
        if(System.currentTimeMillis() - requestLoginTime < 10000) {
            return
        }
        isGetLoginResult = false
        val username = findViewById<EditText>(R.id.etUsername).text.toString()
        val pwd = findViewById<EditText>(R.id.etPwd).text.toString()
        // The rule checks run only after the 10 s gate and after isGetLoginResult is cleared.
        if(checkUsernameRule(username).not()) {
            showTips("用户名请输入6-14位数字和字母的组合")
            return
        }
        if(checkPasswordRule(pwd).not()) {
            showTips("密码请输入7-14位数字和字母的组合")
            return
        }
        MMKV.defaultMMKV().putBoolean("remember_pwd", rememberPwd)
        MMKV.defaultMMKV().putString("last_login_username", username)
        // Writing null when remember is off replaces any password saved earlier.
        MMKV.defaultMMKV().putString("last_login_pwd", if(rememberPwd)pwd else null)
        // The cached user data is cleared before the request, so an earlier session's data cannot
        // stand in for the new result.
        Constants.userBean = null
        Constants.curUserInfo = null
        findViewById<LottieAnimationView>(R.id.loading).setGone(true)
        findViewById<LottieAnimationView>(R.id.loading).playAnimation()
        findViewById<RadiusTextView>(R.id.rtvLogin).setText("")
        // Stamped just before sending, so the timer checks set up for this attempt capture this
        // value.
        requestLoginTime = System.currentTimeMillis()
        sendLoginRequest(username, pwd)
    }

    /**
     * Counts expired 3-second checks for the current attempt. It is reset by a result, by the
     * timeout, or by a bus event.
     */
    private var retryTimes = 0
    private fun sendLoginRequest(username: String, pwd: String) {
        if(isGetLoginResult) {
            return
        }
        Api.accountLogin(username, pwd, Constants.deviceId?:"", Constants.deviceId?:"", 0, 2, 0, "", 0, mainAgentId, openIdName)
        // A check left from an earlier attempt (a new tap stamps a new time) neither resends nor counts.
        val sentTime = requestLoginTime
        App.post(3000) {
            // The check only acts while the screen is alive, no result has come in and no newer
            // tap has replaced the stamp.
            if(isFinishing.not() && isGetLoginResult.not() && sentTime == requestLoginTime) {
                retryTimes++
                if(retryTimes >= 3) {
                    requestLoginTime = 0L
                    retryTimes = 0
                    // The UI changes are posted to the button's view, which puts them on its UI
                    // thread whichever thread ran the timer.
                    findViewById<RadiusTextView>(R.id.rtvLogin)?.post {
                        showTips("请求超时，请重试")
                        findViewById<LottieAnimationView>(R.id.loading).cancelAnimation()
                        findViewById<LottieAnimationView>(R.id.loading).setGone(false)
                        findViewById<RadiusTextView>(R.id.rtvLogin).setText("登录")
                    }
                    return@post
                }
                sendLoginRequest(username, pwd)
            }
        }
    }

    private fun checkUsernameRule(username: String): Boolean {
        // Only the length is tested here, with 6 to 14 inclusive allowed. For example, 5
        // characters fails and 14 passes.
        return username.length >= 6 && username.length <= 14
    }

    private fun checkPasswordRule(password: String): Boolean {
        // The password is allowed 7 to 14 characters inclusive, and as with the username, only the
        // length is checked.
        return password.length >= 7 && password.length <= 14
    }
}
