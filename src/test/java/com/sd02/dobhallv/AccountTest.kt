package com.sd02.dobhallv

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.sd02.common.adapter.BaseAdapter
import com.sd02.common.app.App
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.LogData
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.models.UserBean
import com.sd02.dobhallv.utils.LogUtil
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** Log in, register, stay logged in, and the logs screen, on the account-service stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    private val server get() = AppDriver.server

    @Before
    fun freshStart() {
        AppDriver.pointAtStandIn()
        // Without an in-memory user, MainActivity.needLogin() is true at start, which
        // openFromNeedLogin asserts.
        Constants.userBean = null
        // nobody logged in before: no stored user for the splash's auto-login
        MMKV.defaultMMKV().putString("last_login_username", null)
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, null)
    }

    /** Starts the app and, as nobody is logged in, opens [button]'s screen from the need-login dialog. */
    private fun openFromNeedLogin(button: Int): Activity {
        val main = AppDriver.startUntil(MainActivity::class.java)
        assertTrue(main.needLogin())
        var dialog: DialogFragment? = null
        // The dialog appears after MainActivity has started, so this polls until the fragment
        // exists and has its view.
        AppDriver.runUntil(5000) {
            dialog = main.supportFragmentManager.findFragmentByTag("NeedLoginDialog") as DialogFragment?
            dialog?.view != null
        }
        // The !! fails the test if the dialog never showed up. follow returns the screen started
        // by the click.
        dialog!!.requireView().findViewById<View>(button).performClick()
        return AppDriver.follow()!!
    }

    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * Null when the screen has no tvTips view.
     */
    private fun Activity.tip(): String? = findViewById<TextView?>(R.id.tvTips)?.text?.toString()

    /**
     * Only fills in and submits the form. Callers wait for the outcome themselves.
     */
    private fun logIn(name: String, pwd: String, remember: Boolean = false): LoginActivity {
        val login = openFromNeedLogin(R.id.rtvLogin) as LoginActivity
        login.type(R.id.etUsername, name)
        login.type(R.id.etPwd, pwd)
        if (remember) login.click(R.id.tvRememberPwd)
        login.click(R.id.rtvLogin)
        return login
    }

    @Test
    fun logInWithRememberedPasswordAndFindTheFieldsFilledNextTime() {
        server.addUser("player01", "secret123", 100.0)
        val login = logIn("player01", "secret123", remember = true)
        assertTrue(AppDriver.runUntil { login.isFinishing })
        assertEquals("player01", Constants.userBean?.username)

        // A fresh LoginActivity must prefill both fields from what the remembered login stored.
        val again = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        assertEquals("player01", again.findViewById<EditText>(R.id.etUsername).text.toString())
        assertEquals("secret123", again.findViewById<EditText>(R.id.etPwd).text.toString())
    }

    @Test
    fun wrongPasswordShowsTheServersText() {
        server.addUser("player02", "secret123", 0.0)
        val login = logIn("player02", "wrong12345")
        // The server's message is shown as it came. Afterwards the button reads 登录 again, the
        // screen stays open and no user is set.
        assertTrue(AppDriver.runUntil { login.tip() == "账号或密码错误" })
        assertEquals("登录", login.findViewById<TextView>(R.id.rtvLogin).text.toString())
        assertFalse(login.isFinishing)
        assertNull(Constants.userBean)
    }

    @Test
    fun anErrorWhileLoggingInGivesTheLoginButtonBack() {
        server.addUser("player03", "secret123", 0.0)
        val login = logIn("player03", "secret123")
        // Right after submitting, the loading view shows that the login request is still out.
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.loading).visibility)
        // another request fails while the login is out
        EventBus.getDefault().post(ErrorEvent("请求失败", "get_account"))
        // The ErrorEvent alone brings the button back and hides the loading view. The login reply
        // still arrives later and closes the screen.
        assertEquals("登录", login.findViewById<TextView>(R.id.rtvLogin).text.toString())
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
        assertTrue(AppDriver.runUntil { login.isFinishing })
    }

    @Test
    fun forgottenPasswordOpensTheCustomerServicePage() {
        val login = openFromNeedLogin(R.id.rtvLogin)
        login.click(R.id.tvForgetPwd)
        val page = AppDriver.follow() as WebViewActivity
        assertEquals("客服", page.findViewById<TextView>(R.id.tvTitle).text.toString())
        val url = shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl
        // The URL is passed as the failure message, so a mismatch shows what was loaded.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.contains("/web/charge"))
    }

    @Test
    fun fiveLetterUsernameIsRefusedBeforeAnythingIsSent() {
        val login = openFromNeedLogin(R.id.rtvLogin)
        val kept = UserBean().apply { username = "someone" }
        Constants.userBean = kept
        // Five characters is one short of the six-character minimum in the expected tip.
        login.type(R.id.etUsername, "abcde")
        login.type(R.id.etPwd, "secret123")
        login.click(R.id.rtvLogin)
        assertEquals("用户名请输入6-14位数字和字母的组合", login.tip())
        // login() logs the user out right before it sends; it never got there
        assertTrue(Constants.userBean === kept)
        assertEquals(View.GONE, login.findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun registerANewUserWhoComesBackLoggedIn() {
        val register = openFromNeedLogin(R.id.rtvRegister) as RegisterActivity
        register.type(R.id.etUsername, "newbie01")
        register.type(R.id.etPwd, "pass12345")
        register.type(R.id.etPwd2, "pass12345")
        register.type(R.id.etRealName, "张三")
        register.type(R.id.etPhone, "13800000000")
        register.click(R.id.rtvRegister)
        assertTrue(AppDriver.runUntil { register.isFinishing })
        assertEquals("newbie01", Constants.userBean?.username)
        // The stored username is what a later start uses to log the user in again.
        assertEquals("newbie01", MMKV.defaultMMKV().getString("last_login_username", null))
        val back = shadowOf(register).nextStartedActivity
        assertEquals(MainActivity::class.java.name, back.component?.className)
        // The screen that comes back must carry the FLAG_ACTIVITY_CLEAR_TOP bit.
        assertTrue(back.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP != 0)
        assertEquals(0.0, server.balance("newbie01")!!, 0.0)
    }

    @Test
    fun twoDifferentPasswordsAreRefused() {
        val register = openFromNeedLogin(R.id.rtvRegister) as RegisterActivity
        register.type(R.id.etUsername, "newbie02")
        register.type(R.id.etPwd, "pass12345")
        register.type(R.id.etPwd2, "pass12346")
        register.type(R.id.etRealName, "李四")
        register.click(R.id.rtvRegister)
        assertEquals("两次密码输入不一致", register.tip())
        // The condition is never true, so this only lets 1500 pass, in case a stray request is on
        // its way. A null balance then shows that no account was made.
        AppDriver.runUntil(1500) { false }
        assertNull(server.balance("newbie02"))
    }

    /**
     * Collects the result of every LoginEvent posted while it is registered.
     */
    class LoginResults {
        val results = mutableListOf<String?>()

        @Subscribe
        fun on(event: LoginEvent) {
            results.add(event.userBean.result)
        }
    }

    @Test
    fun aRestartLogsTheStoredUserInWithoutTheLoginScreen() {
        server.addUser("player03", "secret123", 0.0)
        val login = logIn("player03", "secret123")
        assertTrue(AppDriver.runUntil { login.isFinishing })

        // Only the in-memory user is dropped. What the earlier login stored stays behind for the
        // restart.
        Constants.userBean = null
        val logins = LoginResults()
        EventBus.getDefault().register(logins)
        try {
            val main = AppDriver.startUntil(MainActivity::class.java)
            assertEquals("player03", Constants.userBean?.username)
            assertTrue(logins.results.contains("ok"))
            assertFalse(main.needLogin())
        } finally {
            EventBus.getDefault().unregister(logins)
        }
    }

    @Test
    fun testModeOpensTheLogsWhichAreListedCopiedExportedAndCleared() {
        val login = openFromNeedLogin(R.id.rtvLogin)
        // Five taps on the logo open the test-mode screen.
        repeat(5) { login.click(R.id.ivLogo) }
        val testMode = AppDriver.follow() as TestModeActivity
        // Added before the logs screen opens, so the list must contain this entry, with tag and
        // text joined by a newline.
        LogUtil.addLog("AccountTest", "line")
        testMode.click(R.id.rtvLogs)
        val logs = AppDriver.follow() as LogsActivity
        val adapter = logs.findViewById<RecyclerView>(R.id.rvLogs).adapter as BaseAdapter
        assertTrue(adapter.itemCount > 0)
        val text = adapter.data.joinToString("") { (it as LogData).text.orEmpty() }
        assertTrue(text.contains("AccountTest\nline"))

        // Copy puts the same joined text on the clipboard.
        logs.click(R.id.tvCopy)
        val clipboard = App.instance.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(text, clipboard.primaryClip!!.getItemAt(0).text.toString())

        // Export starts a chooser around an intent whose stream is a file-provider URI. The file
        // under external files/logs with that name must hold the same text.
        logs.click(R.id.tvTxt)
        val chooser = shadowOf(logs).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val uri = (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.sd02.ydgjv.fileprovider", uri.authority)
        val file = File(File(App.instance.getExternalFilesDir(null), "logs"), uri.lastPathSegment!!)
        assertEquals(text, file.readText())

        // Clear empties the list and removes the entry from LogUtil.logs as well.
        logs.click(R.id.tvClear)
        assertEquals(0, adapter.itemCount)
        assertTrue(LogUtil.logs.none { it.text.orEmpty().contains("AccountTest") })
    }
}
