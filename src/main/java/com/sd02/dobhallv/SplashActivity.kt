/*
 * Runs the launch screen, which opens MainActivity only when three conditions hold: the countdown
 * has run out, the game catalogue is in the Room database, and no login is pending. initData sets
 * the device id and starts the socket. When a username was saved, it also starts an auto-login and
 * a poll for the socket connection. Event bus messages drive the rest: a config event either
 * checks remote resource files or seeds the database from bundled assets, while login,
 * collected-games and error events start the countdown. The skip button checks the same two flags
 * but ignores the countdown.
 */
package com.sd02.dobhallv

import android.graphics.Color
import android.os.Bundle
import androidx.appcompat.widget.AppCompatImageView
import androidx.lifecycle.lifecycleScope
import com.aries.ui.view.radius.RadiusTextView
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.orhanobut.hawk.Hawk
import com.sd02.common.app.App
import com.sd02.common.base.ActivityFlag
import com.sd02.common.event.BusEvent
import com.sd02.common.extension.delayClick
import com.sd02.common.extension.setGone
import com.sd02.common.glide.GlideApp
import com.sd02.common.util.DeviceIdUtils
import com.sd02.common.util.FileUtils
import com.sd02.dobhallv.base.MyBaseActivity
import com.sd02.dobhallv.base.mainAgentId
import com.sd02.dobhallv.base.openIdName
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean
import com.sd02.dobhallv.models.GamesconctrlTypesinfoBean
import com.sd02.dobhallv.models.GetXmlInfoSuccessEvent
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.models.SplashUrlEvent
import com.sd02.dobhallv.net.Api
import com.sd02.dobhallv.net.JsonFileUpdateUtil
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.room.DatabaseManager
import com.sd02.dobhallv.utils.GlideUtil
import com.sd02.dobhallv.utils.SettingUtil
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.util.Timer
import java.util.TimerTask

class SplashActivity : MyBaseActivity() {

    /**
     * Taps on the background that count toward opening the test mode screen; reset to zero each
     * time that screen opens.
     */
    private var clickCount = 0
    /**
     * The single countdown timer; while it is non-null a countdown is running, which startTimer
     * and the event handlers check to avoid starting a second one.
     */
    private var timer: Timer? = null
    /**
     * While true, both the skip button and the countdown keep the user on this screen; LoginEvent
     * clears it, and delay keeps retrying the login while it stays set.
     */
    var isNeedLogin = false
    /**
     * Set once the game tables hold data, whether they were found already filled or were seeded by
     * insertDefaultData; this is the other condition for leaving.
     */
    var insertDBSuccess = false
    /**
     * Seconds shown on the skip label; each timer tick lowers it by one until it reaches zero, and
     * it never goes below zero.
     */
    private var delayTime = 3

    override fun getLayoutId(): Int = R.layout.fm_splash

    /**
     * Makes the status bar transparent with light icons, and the layout draws under it because
     * fitsSystemWindows is off.
     */
    override fun initImmersionBar() {
        getImmersionBar()?.statusBarDarkFont(false)?.statusBarColorInt(Color.TRANSPARENT)
            ?.fitsSystemWindows(false)?.init()
    }

    override fun useEventBus(): Boolean = true
    override fun processMessageEvent(event: BusEvent) {
        when (event) {
            is GetXmlInfoSuccessEvent -> {
                val resourceUrl = MMKV.defaultMMKV().getString("resources_url", null)
                if (!resourceUrl.isNullOrBlank()) {
                    // Only a false result from the check starts downloadResources on the IO
                    // dispatcher; a true result does nothing in this handler.
                    JsonFileUpdateUtil.checkJsonFileVersion(resourceUrl) {
                        if (!it) {
                            lifecycleScope.launch(Dispatchers.IO) {
                                downloadResources(this@SplashActivity)
                            }
                        }
                    }
                } else {
                    // No remote resources configured: fall back to the bundled game data
                    lifecycleScope.launch(Dispatchers.IO) {
                        // An empty type table is taken to mean the catalogue was never seeded: a
                        // count of 0 leads to insertDefaultData, and any positive count marks the
                        // data ready and starts the countdown.
                        val count = DatabaseManager.db.gameTypeDao().getCount()
                        if (count == 0) {
                            insertDBSuccess = false
                            insertDefaultData()
                        } else {
                            insertDBSuccess = true
                            // startTimer touches views, so the call is moved back to the main
                            // thread from the IO coroutine.
                            runOnUiThread {
                                startTimer()
                            }
                        }
                    }
                }
            }

            is LoginEvent -> {
                isNeedLogin = false
                // While a game data update is pending, the countdown waits for the collected-games
                // result or its error instead.
                if (!Constants.updateGameData) {
                    if (timer == null) {
                        startTimer()
                    }
                }
            }

            is CollectGamesEvent -> {
                // Gathers each non-null gt value; items without one are skipped, and a missing
                // body or list gives an empty list.
                val resultList = mutableListOf<String>()
                val bean = event.gamesBean.body
                bean?.list?.forEach {
                    it.gt?.let { gt ->
                        resultList.add(gt)
                    }
                }
                lifecycleScope.launch(Dispatchers.IO) {
                    collectGames(resultList, this@SplashActivity)
                }
                // Starts the countdown at once without waiting for collectGames to finish; if a
                // timer is already running, this call does nothing.
                startTimer()
            }

            is ErrorEvent -> {
                // Only a failure of the collected-games request is handled here: it clears the
                // pending update flag and starts the countdown unless a login is still needed.
                if (event.tag == "get_games_collect_v2") {
                    Constants.updateGameData = false
                    if (!isNeedLogin && timer == null) {
                        startTimer()
                    }
                }
            }

            is SplashUrlEvent -> {
                // getIdentifier gives 0 when no mipmap of that name exists, and a null resources
                // also falls back to 0, leaving no placeholder.
                val placeholderId = resources?.getIdentifier(BuildConfig.splashBg, "mipmap", packageName)
                GlideApp.with(this).load(event.url).diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(placeholderId ?: 0)
                    .into(findViewById<AppCompatImageView>(R.id.ivBg))
            }
        }
    }

    override fun initView() {
        val splashResId = resources?.getIdentifier(BuildConfig.splashBg, "mipmap", packageName)
        val loadingUrl = MMKV.defaultMMKV().getString("loading_url", null)
        // A saved remote splash image takes precedence; otherwise the bundled mipmap is set as the
        // background.
        if (!loadingUrl.isNullOrBlank()) {
            GlideUtil.loadImg(
                findViewById<AppCompatImageView>(R.id.ivBg),
                loadingUrl,
                placeholder = splashResId ?: 0
            )
        } else {
            findViewById<AppCompatImageView>(R.id.ivBg).setBackgroundResource(
                splashResId ?: 0
            )
        }
        findViewById<RadiusTextView>(R.id.rtvSkip).delayClick {
            // The tap ignores the countdown but still needs seeded data and no pending login;
            // otherwise it is dropped without feedback.
            if (insertDBSuccess && !isNeedLogin) {
                SettingUtil.tapFeedBack()
                go2Next(MainActivity::class.java, ActivityFlag.JUST_FINISH.setBundle(Bundle()))
            }
        }
        Hawk.init(this).build()
    }

    /**
     * Parses one bundled platform file as a JSON array. Errors are not caught here, so a bad file
     * ends insertDefaultData in its catch before any platform or game rows are inserted.
     */
    private fun getPlats(fileName: String): List<GamesconctrlPlatsinfoBean> {
        val data = FileUtils.getAssetFileContent(this, "games_data/$fileName")
        return SocketHelper.gson.fromJson(
            data,
            Array<GamesconctrlPlatsinfoBean>::class.java
        ).asList()
    }

    /**
     * A missing file or any parse error gives an empty list, so a bad games file only drops its
     * own games.
     */
    private fun getGames(fileName: String): List<GamesconctrlGamesinfoNewItem> {
        return try {
            val data = FileUtils.getAssetFileContent(
                this, "games_data/$fileName"
            )
            if (data == null) {
                arrayListOf()
            } else {
                val bean = SocketHelper.gson.fromJson(
                    data, GamesconctrlGamesinfoNewBean::class.java
                )
                // Copies the file-level cid onto every item before the list is returned.
                bean.list?.forEach { it.cid = bean.cid }
                bean.list ?: arrayListOf()
            }
        } catch (e: Exception) {
            arrayListOf()
        }
    }

    /** Fills the database from the JSON files bundled under assets/games_data. */
    suspend fun insertDefaultData() {
        try {
            val typeDao = DatabaseManager.db.gameTypeDao()
            val platsDao = DatabaseManager.db.gamesconctrlPlatsinfoBeanDao()
            val platsDatas = arrayListOf<GamesconctrlPlatsinfoBean>()
            val gamesDao = DatabaseManager.db.gamesconctrlGamesinfoNewDao()
            val gamesDatas = arrayListOf<GamesconctrlGamesinfoNewItem>()
            // Each file is routed by its name: the types file is inserted at once, platsinfo files
            // are collected, and any other name is read as a games file. For example, the types
            // file, platsinfo@cid~2 and one other file give one type insert, one platform batch
            // and one game batch.
            val files = resources.getAssets().list("games_data")
            for (fileName in files.orEmpty()) {
                when {
                    fileName == "get_gamesconctrl_typesinfo.json" -> {
                        val typesData = FileUtils.getAssetFileContent(
                            this, "games_data/get_gamesconctrl_typesinfo.json"
                        )
                        typeDao.insert(
                            SocketHelper.gson.fromJson(
                                typesData, Array<GamesconctrlTypesinfoBean>::class.java
                            ).asList()
                        )
                    }

                    fileName.startsWith("get_gamesconctrl_platsinfo@cid~") -> {
                        platsDatas.addAll(getPlats(fileName))
                    }

                    else -> {
                        gamesDatas.addAll(getGames(fileName))
                    }
                }
            }
            // Platforms and games are inserted in one batch each after the loop, so a failure
            // mid-loop leaves both out even though the types may already be stored.
            platsDao.insert(platsDatas)
            gamesDao.insert(gamesDatas)
            insertDBSuccess = true
            // Readiness is set only after both batches are in; on an exception the flag stays
            // false and no countdown starts from here.
            runOnUiThread { startTimer() }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroy() {
        // Cancelling stops later ticks, so the task cannot navigate or touch views after the
        // screen is destroyed.
        timer?.purge()
        timer?.cancel()
        super.onDestroy()
    }

    /** Counts down the skip button once per second and opens the main screen when ready. */
    fun startTimer() {
        // Several event paths call this method, and this check keeps the countdown to a single
        // timer.
        if (timer != null) {
            return
        }
        val timeTask: TimerTask = object : TimerTask() {
            override fun run() {
                if (isFinishing) return
                // Trace with delayTime 3: the ticks at 1 s, 2 s and 3 s count it down to 0, and
                // the tick at 4 s leaves if both flags allow. Otherwise it keeps ticking, with the
                // label at 0, until they do.
                if (delayTime <= 0 && insertDBSuccess && !isNeedLogin) {
                    timer?.purge()
                    timer?.cancel()
                    SettingUtil.tapFeedBack()
                    go2Next(MainActivity::class.java, ActivityFlag.JUST_FINISH.setBundle(Bundle()))
                    return
                }
                if (delayTime > 0) --delayTime
                findViewById<RadiusTextView>(R.id.rtvSkip).post {
                    findViewById<RadiusTextView>(R.id.rtvSkip)?.text = "跳过 ${delayTime}S"
                }
            }
        }
        timer = Timer().apply {
            // The first tick comes after one second, then one every second.
            schedule(timeTask, 1000L, 1000L)
        }
        findViewById<RadiusTextView>(R.id.rtvSkip).setGone(true)
        findViewById<RadiusTextView>(R.id.rtvSkip).text = "跳过 ${delayTime}S"
    }

    override fun initData() {
        // The device id is stored with an a_ prefix and is later passed to accountLogin.
        Constants.deviceId = "a_" + DeviceIdUtils.getDeviceId(App.instance)
        SocketHelper.init()
        val username =
            MMKV.defaultMMKV().getString("last_login_username", null) ?: return
        lifecycleScope.launch {
            autoLogin(username, this@SplashActivity)
        }
        // Poll until the socket is connected, then stop polling
        val socketTimer = Timer()
        // Checks every 50 ms, starting at 50 ms; on the first check that finds a connection it
        // launches onSocketConnected and cancels itself, so it fires once.
        socketTimer.schedule(object : TimerTask() {
            override fun run() {
                if (SocketHelper.isHasConnectedSocket()) {
                    lifecycleScope.launch {
                        onSocketConnected(this@SplashActivity)
                    }
                    socketTimer.purge()
                    socketTimer.cancel()
                }
            }
        }, 50, 50)
    }

    override fun initListener() {
        // Ten taps on the background open the test mode screen
        findViewById<AppCompatImageView>(R.id.ivBg).setOnClickListener {
            clickCount++
            if (clickCount >= 10) {
                clickCount = 0
                go2Next(TestModeActivity::class.java, ActivityFlag.CAN_BACK.setBundle(Bundle()))
            }
        }
    }

    /** Retries the account login every 5 seconds while a login is still needed. */
    fun delay(username: String, password: String, delayMs: Long) {
        // Each run schedules itself again 5000 ms later while isNeedLogin holds, so retries stop
        // once a LoginEvent clears the flag or the screen is finishing; only the first wait uses
        // delayMs.
        App.post(delayMs) {
            if (isFinishing) return@post
            if (isNeedLogin) {
                Api.accountLogin(
                    username,
                    password,
                    Constants.deviceId ?: "",
                    Constants.deviceId ?: "",
                    1,
                    1,
                    0,
                    "",
                    0,
                    mainAgentId,
                    openIdName
                )
                delay(username, password, 5000)
            }
        }
    }
}
