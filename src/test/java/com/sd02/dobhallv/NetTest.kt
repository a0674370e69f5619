/*
 * Drives the network layer under Robolectric: the socket handshake and login through Api,
 * SocketHelper's reconnects, JsonFileUpdateUtil's resource update into MMKV and Room, the tester
 * flag and the handling of error pages for activity files. The test subscribes itself to the
 * default EventBus for every BusEvent and keeps them in events; await polls that list, so tests
 * check replies without caring which thread posted them. Settings are written to MMKV, and users
 * or config to AppDriver.server, before SocketHelper.testModeRestart or the update calls run.
 */
package com.sd02.dobhallv

import com.sd02.common.event.BusEvent
import com.sd02.dobhallv.base.mainAgentId
import com.sd02.dobhallv.base.openIdName
import com.sd02.dobhallv.base.readFile
import com.sd02.dobhallv.base.writeFile
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GetXmlInfoSuccessEvent
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.JsonFileUpdateUtil
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.room.DatabaseManager
import com.tencent.mmkv.MMKV
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class NetTest {
    /**
     * A copy-on-write list, so await can iterate it on the test thread while events are added from
     * other threads.
     */
    private val events = CopyOnWriteArrayList<BusEvent>()

    /**
     * EventBus by default also delivers subclasses of the subscribed type, so every BusEvent
     * subclass ends up here.
     */
    @Subscribe
    fun onEvent(event: BusEvent) {
        events.add(event)
    }

    @Before
    fun setUp() {
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
    }

    private inline fun <reified T : BusEvent> await(crossinline match: (T) -> Boolean = { true }): T? {
        // The wait's result is ignored: on a timeout the lookup below returns null, and the
        // callers' !! turns that into a failure.
        AppDriver.runUntil(15000) { events.any { it is T && match(it) } }
        return events.firstOrNull { it is T && match(it) } as T?
    }

    /** Sends through the socket once the handshake has made one current (an unknown user is refused). */
    private fun handshake() {
        AppDriver.pointAtStandIn()
        SocketHelper.testModeRestart()
        // Each pass sends getAccountInfo and gives it 300 ms to be refused with a get_account
        // ErrorEvent; the outer wait repeats until one arrives or 15 s pass.
        AppDriver.runUntil(15000) {
            Api.getAccountInfo()
            AppDriver.runUntil(300) { events.any { it is ErrorEvent && it.tag == "get_account" } }
        }
    }

    /**
     * Only the password varies; the user is always player01, which each test adds to the server
     * first.
     */
    private fun login(password: String) = Api.accountLogin(
        "player01", password, "d1", "d1", 0, 2, 0, "", 0, mainAgentId, openIdName
    )

    @Test
    fun handshakeThenLoginGivesTheAccount() {
        AppDriver.server.addUser("player01", "secret123", 88.5)
        handshake()
        // Nobody is logged in yet, so the first error is the server's login-required text.
        assertEquals("请先登录", events.filterIsInstance<ErrorEvent>().first().error)

        login("secret123")
        val login = await<LoginEvent>()!!.userBean
        assertEquals("ok", login.result)
        assertEquals("player01", login.body!!.username)

        Api.getAccountInfo()
        // The balance given to addUser, 88.5, comes back as bag_money.
        assertEquals(88.5, await<AccountInfoInfoEvent>()!!.accountInfoBean.body!!.bag_money!!, 0.001)
    }

    @Test
    fun wrongPasswordGetsTheServiceErrorText() {
        AppDriver.server.addUser("player01", "secret123", 0.0)
        handshake()
        login("wrong999")
        val login = await<LoginEvent>()!!.userBean
        assertEquals("账号或密码错误", login.result)
        // A failed login carries the server's error text in result and no body.
        assertEquals(null, login.body)
    }

    @Test
    fun aSilentPeerIsReportedLostAndReconnected() {
        // Port 0 lets the system pick a free port; the daemon thread accepts and counts
        // connections until close() below ends it with an exception.
        val peer = ServerSocket(0)
        val accepted = AtomicInteger()
        thread(isDaemon = true) { while (true) peer.accept().also { accepted.incrementAndGet() } }
        // These MMKV settings make SocketHelper's restart connect to this local port.
        MMKV.defaultMMKV().putInt("user_test_mode", 3)
        MMKV.defaultMMKV().putString("test_mode_ip_and_port", "127.0.0.1:${peer.localPort}")
        // a resumed screen: SocketHelper reconnects only while the app is in the foreground
        Robolectric.buildActivity(TestModeActivity::class.java).setup()
        SocketHelper.testModeRestart()
        // Three connections are expected right after the restart; any further one means a socket
        // was dropped and opened again.
        assertTrue(AppDriver.runUntil(5000) { accepted.get() == 3 })
        // no pong comes back: each socket is reported lost and connects again
        assertTrue(AppDriver.runUntil(20000) { accepted.get() > 3 })
        peer.close()
    }

    @Test
    fun aNewerVersionsFileLandsTheServedCatalogueInRoom() {
        AppDriver.server.setResourceVersion(2)
        AppDriver.pointAtStandIn()
        // The server offers version 2 while 1 is stored, so starting MainActivity must fetch the
        // files and store 2.
        MMKV.defaultMMKV().putInt("json_file_version", 1)
        AppDriver.startUntil(MainActivity::class.java)
        assertEquals(2, MMKV.defaultMMKV().getInt("json_file_version", 1))
        // 1203 is served by the stand-in only, not bundled in the assets
        assertTrue(DatabaseManager.db.gameTypeDao().getAll().any { it.cid == 1203 })
        assertTrue(DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(1203).isNotEmpty())
    }

    @Test
    fun theUpdateEndsWhenItsLastFileIsAMissingPlatformFile() {
        AppDriver.server.setResourceVersion(1)
        AppDriver.pointAtStandIn()
        MMKV.defaultMMKV().putInt("json_file_version", 1)
        // Cleared before the version check runs.
        Constants.userBean = null
        val url = "http://127.0.0.1:${AppDriver.server.httpPort()}/res/"
        var checked = false
        JsonFileUpdateUtil.checkJsonFileVersion(url) { checked = true }
        assertTrue(AppDriver.runUntil(15000) { checked })
        // newVersion 7 with one game file left makes this platform download the last one, so its
        // end is what finishes the update and stores 7.
        JsonFileUpdateUtil.newVersion = 7
        JsonFileUpdateUtil.gameFileCount.set(1)
        // 1227 (the local games) has no platform file: the stand-in answers NoSuchKey
        JsonFileUpdateUtil.downloadGamePlatTypesFiles(url, 1227)
        // CollectGamesEvent must still come although the last file was missing.
        await<CollectGamesEvent>()!!
        assertEquals(7, MMKV.defaultMMKV().getInt("json_file_version", 1))
    }

    @Test
    fun onlyAListedTesterIdFlagsTheUserForInstantUpdates() {
        AppDriver.server.setConfig("testers", "10012,10013")
        AppDriver.pointAtStandIn()
        // no user yet, an id inside a tester id, a tester id
        listOf("" to false, "1001" to false, "10013" to true).forEach { (id, tester) ->
            events.clear()
            MMKV.defaultMMKV().putString("cur_user_id", id)
            SocketHelper.testModeRestart()
            await<GetXmlInfoSuccessEvent>()!!
            // The default given to getBoolean is the opposite of the expected value, so a flag
            // that was never written fails too.
            assertEquals(id, tester, MMKV.defaultMMKV().getBoolean("is_instant_update_test", !tester))
        }
        // Resets the shared server's tester list so later tests see none.
        AppDriver.server.setConfig("testers", "")
    }

    @Test
    fun anErrorPageDoesNotReplaceTheStoredActivityFiles() {
        AppDriver.server.setResourceVersion(1)
        AppDriver.pointAtStandIn()
        MMKV.defaultMMKV().putInt("json_file_version", 1)
        val base = "http://127.0.0.1:${AppDriver.server.httpPort()}/"
        var checked = false
        JsonFileUpdateUtil.checkJsonFileVersion("${base}res/") { checked = true }
        assertTrue(AppDriver.runUntil(15000) { checked })
        val files = listOf("activity", "notice", "task").map { "ydgj_get_${it}_new_list.json" }
        // Written without a newline; readFile returns the content with a trailing newline, as the
        // assertions expect.
        files.forEach { writeFile(it, "{\"data\":[]}") }
        // a folder the file server lacks: each file is answered 404 with a text page
        JsonFileUpdateUtil.downloadActivitiesAndNoticesJsonFiles("${base}gone/")
        // The wait ends early if any file changes, otherwise after 3 s; each file must still read
        // as written.
        AppDriver.runUntil(3000) { files.any { readFile(it) != "{\"data\":[]}\n" } }
        files.forEach { assertEquals(it, "{\"data\":[]}\n", readFile(it)) }
    }
}
