package com.sd02.dobhallv

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.fragment.app.Fragment
import com.blankj.utilcode.util.Utils
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.webSocket.JWebSocketClientService
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.account.AccountServer
import stubs.fb.FbServer
import stubs.pm.PmServer
import java.security.MessageDigest
import java.time.Duration

/** Runs the app against the stand-ins: the account service and the sports platforms on loopback, the main looper in real time. */
object AppDriver {
    val fb: FbServer by lazy { FbServer().start(0) }
    val pm: PmServer by lazy { PmServer().start() }

    /** The account service; its catalogue lists the sports platforms as PM体育 and FB体育. */
    val server: AccountServer by lazy {
        AccountServer().apply {
            start(0, 0)
            addSportPlatform(1218, "pmtiyuyuansheng", "9218", "PM体育", pm)
            addSportPlatform(1219, "fbtiyuyuansheng", "4001", "FB体育", fb)
        }
    }

    /**
     * Points the app at the stand-in through its own test-mode settings, as a new app process: the bus delivers on the
     * main thread again, the screens of an earlier test have left it, ActivityUtils follows this test's screens (as its
     * own start-up has it follow the app's on a device), and there are no sports sessions or picks yet.
     */
    fun pointAtStandIn() {
        restartMainPoster()
        Utils.init(RuntimeEnvironment.getApplication())
        val bus = EventBus.getDefault()
        val subscribers = EventBus::class.java.getDeclaredField("typesBySubscriber").apply { isAccessible = true }.get(bus) as Map<*, *>
        subscribers.keys.filter { it is Activity || it is Fragment }.forEach { bus.unregister(it) }
        UserCache.setFBSportToken(null)
        UserCache.setPMSportToken(null)
        UserCache.setSportUserBean(null)
        Constants.FBMSERIESLIST.clear()
        Constants.MSERIESLIST.clear()
        Constants.opBeanArrayMap = null
        Constants.olBeanArrayMap = null
        Constants.pmPagerPosMap.clear()
        MMKV.defaultMMKV().putInt("user_test_mode", 1)
        MMKV.defaultMMKV().putString("test_mode_xml", server.xmlUrl())
    }

    /**
     * EventBus's main-thread poster sends itself one message at a time and waits for it. If the
     * last test ended with that message queued, the looper was emptied and the poster still waits:
     * it is told to send again.
     */
    private fun restartMainPoster() {
        val poster = EventBus::class.java.getDeclaredField("mainThreadPoster").apply { isAccessible = true }.get(EventBus.getDefault())
        poster.javaClass.getDeclaredField("handlerActive").apply { isAccessible = true }.setBoolean(poster, false)
    }

    /** Lets the main looper run in real time until [done] holds or [timeoutMs] passes. */
    fun runUntil(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** Starts the activity that [from] opened last, as Android would, or null when it opened none. */
    fun follow(): Activity? {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return null
        val cls = Class.forName(intent.component?.className ?: return null).asSubclass(Activity::class.java)
        return Robolectric.buildActivity(cls, intent).setup().get()
    }

    /** A start with nobody logged in, up to MainActivity. */
    fun startLoggedOut(): MainActivity {
        Constants.userBean = null
        Constants.curUserInfo = null
        MMKV.defaultMMKV().putString("last_login_username", null)
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, null)
        return startUntil(MainActivity::class.java, 90000)
    }

    /** [name] (balance [balance]) logged in again at start, as after an earlier session; MainActivity once the balance is known. */
    fun startLoggedIn(name: String, balance: Double): MainActivity {
        server.addUser(name, "pass1234", balance)
        Constants.curUserInfo = null
        rememberLogin(name, "pass1234")
        val main = startUntil(MainActivity::class.java, 90000)
        Api.getAccountInfo()
        assertTrue(runUntil { Constants.curUserInfo?.bag_money == balance })
        return main
    }

    /** [name] with [password] left logged in by an earlier session: the next start logs it in again. */
    fun rememberLogin(name: String, password: String) {
        val md5 = MessageDigest.getInstance("MD5").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
        MMKV.defaultMMKV().putString("last_login_username", name)
        MMKV.mmkvWithID("data_cache").putString(USER_BEAN_KEY, """{"username":"$name","password":"$md5"}""")
    }

    /** The sports pages' socket service of the current start; the lobby binds it as it comes up. */
    var socketService: JWebSocketClientService? = null

    /** Launches the splash and follows the activities it opens until one of class [target] is up. */
    fun <T : Activity> startUntil(target: Class<T>, timeoutMs: Long = 30000): T {
        // Robolectric hands a bound service's binder only when told which one: the real service.
        val app = RuntimeEnvironment.getApplication()
        socketService = Robolectric.setupService(JWebSocketClientService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, JWebSocketClientService::class.java), socketService!!.onBind(Intent()))
        var current: Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        runUntil(timeoutMs) {
            follow()?.let { current = it }
            target.isInstance(current)
        }
        return target.cast(current)!!
    }
}
