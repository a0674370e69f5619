/*
 * Checks the splash screen on its own under Robolectric. The first test covers its skip countdown,
 * its hand-off to MainActivity and the game catalogue left in the Room database. The second covers
 * the test-mode screen opened by tapping the background ten times, whose saved address is then
 * dialled. Both tests call AppDriver.pointAtStandIn first and find the next started Activity
 * through AppDriver.follow.
 */
package com.sd02.dobhallv

import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import com.sd02.dobhallv.room.DatabaseManager
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun startUpCountsDownAndOpensMainWithTheCatalogueSeeded() {
        AppDriver.pointAtStandIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val seen = linkedSetOf<String>()
        var main: android.app.Activity? = null
        AppDriver.runUntil(20000) {
            // Each distinct non-empty skip text is kept once, in the order first seen.
            splash.findViewById<TextView>(R.id.rtvSkip).text?.toString()?.takeIf { it.isNotEmpty() }?.let { seen.add(it) }
            // The loop ends at the first Activity the splash starts, whatever its type; the
            // assertion after it checks the type.
            main = AppDriver.follow()
            main != null
        }
        assertTrue(main is MainActivity)
        // take(3) checks only the first three texts, so a later text does not fail the test.
        assertEquals(listOf("跳过 3S", "跳过 2S", "跳过 1S"), seen.take(3))
        assertTrue(splash.isFinishing)
        assertTrue(DatabaseManager.db.gameTypeDao().getCount() > 0)
        // The catalogue must hold at least one game under cid 1227.
        assertTrue(DatabaseManager.db.gamesconctrlGamesinfoNewDao().getByCid(1227).isNotEmpty())
    }

    @Test
    fun tenTapsOpenTestModeWhoseSettingsReachSocketHelper() {
        AppDriver.pointAtStandIn()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val bg = splash.findViewById<android.view.View>(R.id.ivBg)
        repeat(9) { bg.performClick() }
        // Nine taps must start nothing; the tenth opens test mode.
        assertEquals(null, AppDriver.follow())
        bg.performClick()
        val testMode = AppDriver.follow() as TestModeActivity

        // A loopback socket on a free port accepts on a background thread; accepted turning true
        // shows the saved address was dialled.
        val peer = ServerSocket(0)
        var accepted = false
        thread { peer.accept(); accepted = true }
        testMode.findViewById<RadioButton>(R.id.rbMode3).isChecked = true
        testMode.findViewById<EditText>(R.id.etIpAndPort).setText("127.0.0.1:${peer.localPort}")
        testMode.findViewById<android.view.View>(R.id.rtvSave).performClick()
        AppDriver.runUntil(10000) { accepted }

        // The chosen mode 3 is stored under user_test_mode in the default MMKV.
        assertEquals(3, MMKV.defaultMMKV().getInt("user_test_mode", 0))
        assertTrue(testMode.isFinishing)
        assertTrue(accepted)
        peer.close()
    }
}
