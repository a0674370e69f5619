package com.sd02.dobhallv.net

import android.util.Log

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.reflect.TypeToken
import com.sd02.common.app.App
import com.sd02.common.event.EventBusHelper
import com.sd02.common.extension.safeGet
import com.sd02.common.util.AppUtil
import com.sd02.common.util.NetworkUtils
import com.sd02.common.util.RegexUtil
import com.sd02.dobhallv.base.mainAgentId
import com.sd02.dobhallv.base.openIdName
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.localgame.net.GameSocketHelper
import com.sd02.dobhallv.models.AccountInfoInfoEvent
import com.sd02.dobhallv.models.AccountMultEvent
import com.sd02.dobhallv.models.AccountProhibitedEvent
import com.sd02.dobhallv.models.ActivityListEvent
import com.sd02.dobhallv.models.AddressListEvent
import com.sd02.dobhallv.models.AgainBankMerchantOrderEvent
import com.sd02.dobhallv.models.AgentReportFormsEvent
import com.sd02.dobhallv.models.AgentrewardEvent
import com.sd02.dobhallv.models.BackMoneyRecordDetailEvent
import com.sd02.dobhallv.models.BankListEvent
import com.sd02.dobhallv.models.BankLoginEvent
import com.sd02.dobhallv.models.BankRecordEvent
import com.sd02.dobhallv.models.BaseBean
import com.sd02.dobhallv.models.BindAccountEvent
import com.sd02.dobhallv.models.BindAccountListEvent
import com.sd02.dobhallv.models.BindPhoneEvent
import com.sd02.dobhallv.models.BindRealNameEvent
import com.sd02.dobhallv.models.BrnnBetMatchInfosEvent
import com.sd02.dobhallv.models.CancelDeliverBankMerchantOrderEvent
import com.sd02.dobhallv.models.ChangeBankPwdEvent
import com.sd02.dobhallv.models.ChangePwdEvent
import com.sd02.dobhallv.models.ChargeHistoryEvent
import com.sd02.dobhallv.models.CmsInfoEvent
import com.sd02.dobhallv.models.CoinRateEvent
import com.sd02.dobhallv.models.CollectGamesEvent
import com.sd02.dobhallv.models.CommissionTableEvent
import com.sd02.dobhallv.models.ContinueBankMerchantOrderEvent
import com.sd02.dobhallv.models.DeliverBankMerchantPayRecordEvent
import com.sd02.dobhallv.models.ErrorEvent
import com.sd02.dobhallv.models.EveryDaySignInResultEvent
import com.sd02.dobhallv.models.ExtensionSourceEvent
import com.sd02.dobhallv.models.GameRecordDetailListEvent
import com.sd02.dobhallv.models.GameRecordEvent
import com.sd02.dobhallv.models.GameRecordListEvent
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewBean
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewEvent
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoBean
import com.sd02.dobhallv.models.GamesconctrlPlatsinfoEvent
import com.sd02.dobhallv.models.GamesconctrlTypesinfoEvent
import com.sd02.dobhallv.models.GetPromotionEvent
import com.sd02.dobhallv.models.GetRechargeWayListEvent
import com.sd02.dobhallv.models.GetRoomsEvent
import com.sd02.dobhallv.models.GetWechatWebEvent
import com.sd02.dobhallv.models.GetXiMaMoneyEvent
import com.sd02.dobhallv.models.GetXmlInfoSuccessEvent
import com.sd02.dobhallv.models.IpAndPortModel
import com.sd02.dobhallv.models.KeyBean
import com.sd02.dobhallv.models.LoginEvent
import com.sd02.dobhallv.models.LoginThirdplatGameEvent
import com.sd02.dobhallv.models.LoginThirdplatGameEventV2
import com.sd02.dobhallv.models.LogoutThirdPlaEvent
import com.sd02.dobhallv.models.LogoutThirdplatHandEvent
import com.sd02.dobhallv.models.MailListEvent
import com.sd02.dobhallv.models.ModifyPlayerInfoEvent
import com.sd02.dobhallv.models.MyExtensionEvent
import com.sd02.dobhallv.models.NNPoolEvent
import com.sd02.dobhallv.models.NoNetWorkEvent
import com.sd02.dobhallv.models.NoticeListEvent
import com.sd02.dobhallv.models.OpenAccountEvent
import com.sd02.dobhallv.models.PlatCodeListEvent
import com.sd02.dobhallv.models.PlayerDetailEvent
import com.sd02.dobhallv.models.QueryMyPlayerEvent
import com.sd02.dobhallv.models.QueryPromotionManageAgentEvent
import com.sd02.dobhallv.models.QueryPromotionUnderEvent
import com.sd02.dobhallv.models.ReadMessagesEvent
import com.sd02.dobhallv.models.RealDataEvent
import com.sd02.dobhallv.models.ReceiveRecordEvent
import com.sd02.dobhallv.models.ReceiveTaskEvent
import com.sd02.dobhallv.models.RechargeBankMerchantOrderBean
import com.sd02.dobhallv.models.RechargeBankMerchantOrderEvent
import com.sd02.dobhallv.models.RechargeVipRewardEvent
import com.sd02.dobhallv.models.RechargeVipRewardInfoEvent
import com.sd02.dobhallv.models.RegisterEvent
import com.sd02.dobhallv.models.SearchGameEvent
import com.sd02.dobhallv.models.SelfHelpXiMaEvent
import com.sd02.dobhallv.models.SendPhoneCodeSuccessEvent
import com.sd02.dobhallv.models.SocketConnectionEvent
import com.sd02.dobhallv.models.TaskTypeListEvent
import com.sd02.dobhallv.models.TeamManageEvent
import com.sd02.dobhallv.models.TransferEvent
import com.sd02.dobhallv.models.UnBindAccountEvent
import com.sd02.dobhallv.models.UpdateAddressListEvent
import com.sd02.dobhallv.models.UserBean
import com.sd02.dobhallv.models.UserInfoBean
import com.sd02.dobhallv.models.UserPaymentListEvent
import com.sd02.dobhallv.models.UserWinsByDayEvent
import com.sd02.dobhallv.models.UserWithdrawLimitEvent
import com.sd02.dobhallv.models.VipWithdrawEvent
import com.sd02.dobhallv.models.VipWithdrawRecordEvent
import com.sd02.dobhallv.models.WithdrawBankRecordEvent
import com.sd02.dobhallv.models.WithdrawCheckEvent
import com.sd02.dobhallv.models.WithdrawEvent
import com.sd02.dobhallv.models.WithdrawRecordEvent
import com.sd02.dobhallv.models.WithdrawUserDealCheckRecordEvent
import com.sd02.dobhallv.models.XiMaRecordEvent
import com.sd02.dobhallv.models.XiMaVipAwardEvent
import com.sd02.dobhallv.utils.AesUtil
import com.sd02.dobhallv.utils.LogUtil
import com.tencent.mmkv.MMKV

import java.io.File
import java.io.StringReader
import java.security.SecureRandom
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentHashMap

import kotlin.concurrent.timerTask

import kotlinx.coroutines.runBlocking

import org.json.JSONException
import org.json.JSONObject

object SocketHelper {
    private const val TAG = "SocketHelper"
    /**
     * Filled from the config's gamelogourl array each time a config containing that key loads; an
     * existing list is cleared and refilled in place rather than replaced, so anyone holding the
     * reference sees the new contents.
     */
    var gameLogoUrls: ArrayList<String>? = null

    /**
     * Host all sockets connect to, written by init, selectAddress and checkTestModeIpAndPort and
     * read from callback threads; null together with port means no address is chosen yet. The
     * disconnect callback compares its address with "$ip:$port", so after a change, disconnects
     * from the old address are ignored.
     */
    @Volatile
    var ip: String? = null

    /**
     * Kept as a string and turned into a number with toInt or toIntOrNull at every connect or
     * reconnect.
     */
    @Volatile
    var port: String? = null

    // socket列表
    private val socketList by lazy {
        // Holds the models created by the latest startSocket round; tags are taken from the list
        // size at insertion, so a round yields tag0, tag1 and tag2.
        mutableListOf<SocketModel>()
    }
    /**
     * Guard so only one failure chain advances xmlIndex at a time: set on entry to resultError and
     * cleared when a config response arrives, when a fetch throws, or when updateIpAndPortModel
     * finishes.
     */
    private var isRunning: Boolean = false
    /**
     * Given to every TaskCenter as the ping it sends and the exact pong text it expects back.
     */
    const val heartbeatSendData = "{\"tag\":\"ping\",\"type\":\"socket\"}"
    const val heartbeatReceiveData = "{\"body\":-1,\"tag\":\"pong\",\"type\":\"socket\"}"

    /**
     * Position in defaultXmlList of the config URL being tried; -1 means the list is used up and
     * the wfname1 fallback or a 10-second restart comes next.
     */
    @Volatile
    private var xmlIndex = 0

    /**
     * Tag of the socket that send, isConnect and the automatic login use; null until a socket
     * finishes the token exchange in createToken, and reset by startSocket and testModeRestart.
     */
    @Volatile
    private var currentSocketTag: String? = null

    /**
     * Last wfname1 value from a get_account reply; resultError downloads and decrypts it as the
     * last address source once every config URL has failed.
     */
    private var wfname1Url: String? = null

    // 每个ip和port组合的断开次数
    private var disConnectAddressMap = ConcurrentHashMap<String, Int>()

    /**
     * Config URLs tried in order by getIpAndPortByXml; the index of the last one whose body was
     * processed is saved as xml_success_index, so the next init starts from there.
     */
    @Volatile
    private var defaultXmlList: ArrayList<String> = arrayListOf(
        "https://xml1.example/unity/ydgjandroid.xml",
        "https://203.0.113.10:4143/unity/ydgjandroid.xml",
        "https://xml2.example/unity/ydgjandroid.xml",
        "https://xml3.example/unity/ydgjandroid.xml",
        "https://xml4.example/unity/ydgjandroid.xml",
        "https://xml5.example/unity/ydgjandroid.xml",
        "https://xml6.example/unity/ydgjandroid.xml",
        "https://xml7.example/unity/ydgjandroid.xml",
        "https://xml8.example/unity/ydgjandroid.xml",
        "https://203.0.113.11:4143/unity/ydgjandroid.xml",
        "https://xml9.example/unity/ydgjandroid.xml",
        "https://xml10.example/unity/ydgjandroid.xml",
    )

    // 最近一次向socket发送的数据，收到相同tag的回复后清空、登录成功后重发
    private var lastSendBean: BaseBean<*>? = null
    /**
     * Shared parser for incoming replies and for the persisted IpAndPortModel; outgoing messages
     * use sendGson instead.
     */
    val gson by lazy { Gson() }

    /**
     * 一次只能有3个timer任务调用startSocket()创建socket连接、防止同一时间重复创建socket
     */
    private var startTimer: Timer? = null

    //ip地址model
    @Volatile
    private var ipAndPortModel: IpAndPortModel? = null

    /**
     * Order matters here: the last working address is restored first so a socket can open before
     * any network fetch, test mode 3 may override it, selectAddress fills it from the persisted
     * model when still empty, and only then is the config refreshed in the background. In mode 3
     * no config is fetched at all.
     */
    fun init() {
        // 读取最近一次能用的ip地址
        val ipAndPortStr: String? = MMKV.defaultMMKV().getString("last_connected_address", null)
        // The saved value has the form host:port, so splitting "hostA:81" gives ["hostA", "81"],
        // index 0 being the host and index 1 the port.
        val strList = ipAndPortStr?.split(":")
        ip = strList.safeGet(0)
        port = strList.safeGet(1)


        val userTestMode = MMKV.defaultMMKV().getInt("user_test_mode", 0)
        // Mode 3 pins the connection to the address stored in test_mode_ip_and_port.
        if (userTestMode == 3) {
            checkTestModeIpAndPort()
        }

        if (ip == null || port == null) {
            // 如果有历史数据 直接创建连接、如果没有 从xml拿到数据后再创建连接
            selectAddress()
        }
        // This is the restored, test or selected address; without one, no socket opens until
        // updateIpAndPortModel supplies lists and selectAddress finds a candidate.
        if (ip != null && port != null) {
            startSocket()
        }

        if (userTestMode != 3) {
            // 不使用测试模式的ip和port时读取xml
            xmlIndex = MMKV.defaultMMKV().getInt("xml_success_index", 0)
            // Runs on its own thread, so init returns before the config arrives.
            getIpAndPortByXml(xmlIndex)
        }


    }

    /**
     * 如果处于测试模式并设置了ip和port 就使用测试地址建立socket连接
     */
    private fun checkTestModeIpAndPort() {
        // Read again here because selectAddress also calls this after every pick, so in mode 3 a
        // configured test address replaces whatever was selected.
        val userTestMode = MMKV.defaultMMKV().getInt("user_test_mode", 0)
        if (userTestMode != 3) {
            return
        }
        val testIpAndPort = MMKV.defaultMMKV().getString("test_mode_ip_and_port", null)
        if (testIpAndPort == null || testIpAndPort.isEmpty()) {
            return
        }
        ip = testIpAndPort.split(":").safeGet(0)
        port = testIpAndPort.split(":").safeGet(1)
        LogUtil.addLog("使用测试模式的ip和port", "$ip:$port")
    }

    /**
     * ip地址全部解析失败，更换下一个xml或者直接继续请求
     */
    private fun resultError(error: String, url: String) {
        // 防止两个子线程同时触发
        if (isRunning) {
            return
        }
        // Stays true until a later config response, an exception in a fetch, or
        // updateIpAndPortModel clears it, so further failures arriving while a retry is pending
        // are dropped.
        isRunning = true
        LogUtil.addLog(error, url)
        // With the twelve URLs in defaultXmlList, a failure at index 11 makes it 12, past the end,
        // so it becomes -1; a failure while at -1 makes it 0, which waits 10 seconds before
        // starting over from the first URL.
        xmlIndex++
        // 下标超出 xmlIndex变为-1
        if (xmlIndex > defaultXmlList.size - 1) {
            xmlIndex = -1
        }
        if (xmlIndex == -1) {
            // 有wfname1就试着从里面获取
            if (wfname1Url != null) {
                Thread {
                    try {
                        // The wfname1 response is decrypted first; the result is treated as
                        // newline-separated host:port lines.
                        val res = AesUtil.decrypt(HttpUtil.sendGet(wfname1Url, null, null))
                        // The labelled run block lets a blank response or an empty list leave
                        // early without passing through the catch.
                        kotlin.run wfname1@{
                            val addressList = res.trim()
                            if (addressList.isBlank()) {
                                return@wfname1
                            }
                            val ipList = addressList.split("\n")
                            val newIpList = ArrayList(ipList)
                            if (newIpList.size == 0) {
                                return@wfname1
                            }
                            // Only lines that pass RegexUtil's address-and-port check stay in the
                            // list.
                            newIpList.removeAll {
                                !RegexUtil.checkAddressAndPort(it)
                            }
                            // Stored as the wfname1 list, which selectAddress ranks first, and
                            // used right away if no address is currently set.
                            updateIpAndPortModel(from_wfname1 = newIpList, wfname1 = wfname1Url)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        // Cleared first, or the recursive call would return at the isRunning
                        // guard; that call then moves xmlIndex from -1 to 0, which schedules the
                        // 10-second restart.
                        isRunning = false
                        resultError("ip地址获取失败\n${e.printStackTrace()}", url)
                    }
                }.start()

            } else {
                // 所有xml都失败，10秒后从第一个xml重新开始
                val task = object : TimerTask() {
                    override fun run() {
                        // Starts again from the first URL rather than from the saved success
                        // index.
                        xmlIndex = 0
                        getIpAndPortByXml(xmlIndex)
                    }
                }
                // Each Timer() runs on its own background thread; the task fires once after 10000
                // ms.
                Timer().schedule(task, 10000)
            }
        } else if (xmlIndex == 0) {
            // 先等个10秒在发起xml请求
            val task = object : TimerTask() {
                override fun run() {
                    getIpAndPortByXml(xmlIndex)
                }
            }
            Timer().schedule(task, 10000)
        } else {
            // Any other index moves straight on to the next URL without a delay.
            getIpAndPortByXml(xmlIndex)
        }
    }


    /**
     *  直接获取xml中的ip
     */
    @Synchronized
    private fun getIpAndPortByXml(index: Int) {
        // The @Synchronized lock covers only creating and starting this thread; the download and
        // parsing run on the new thread outside the lock, so two calls can fetch at the same time.
        Thread {
            val userTestMode = MMKV.defaultMMKV().getInt("user_test_mode", 0)
            // Mode 1 replaces the whole list with one test config URL, so index is ignored; a
            // missing test setting ends the attempt without going through resultError.
            val url = if (userTestMode == 1) {
                MMKV.defaultMMKV().getString("test_mode_xml", null)
            } else {
                defaultXmlList.safeGet(index)
            }
            if (url == null) {
                return@Thread
            }
            if (userTestMode == 1) {
                LogUtil.addLog("使用测试模式的xml地址", url)
            }
            try {
                LogUtil.addLog("开始链接xml地址", url)
                val xmlResponse = HttpUtil.sendGet(url, null, null)
                // Cleared as soon as any response arrives so the failure paths below can enter
                // resultError again.
                isRunning = false
                if (xmlResponse.isNullOrBlank()) {
                    resultError("ip地址获取失败，获取到的内容为空", url)
                    return@Thread
                }
                // The response is parsed as a JSON object even though the URLs end in .xml; a
                // missing body goes to the else branch at the end, and malformed JSON throws into
                // the catch.
                val body = JSONObject(xmlResponse).optJSONObject("body")
                if (body != null) {
                    LogUtil.addLog("conf", body.toString())

                    // 取出账变和充值地址
                    val withdrawServiceUrl = body.optString("withdraw_service_url")
                    val paymentServiceUrl = body.optString("payment_service_url")
                    if (!withdrawServiceUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("withdraw_service_url", withdrawServiceUrl)
                    }
                    if (!paymentServiceUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("payment_service_url", paymentServiceUrl)
                    }

                    // 取出平台名字
                    val platformName = body.optString("platformName")
                    if (platformName.isNotBlank()) {
                        MMKV.defaultMMKV().putString("platformName", platformName)
                    }

                    // 在线客服、cms账变和充值地址
                    val customService = body.optString("kf_agent")
                    val cmsServiceUrl = body.optString("cms_service_url")
                    val cmsChargeUrl = body.optString("cms_charge_url")
                    if (customService.isNotBlank()) {
                        MMKV.defaultMMKV().putString("kf_agent", customService)
                    }
                    if (cmsServiceUrl.isNotBlank()) {
                        MMKV.defaultMMKV().putString("cms_service_url", cmsServiceUrl)
                    }
                    if (cmsChargeUrl.isNotBlank()) {
                        MMKV.defaultMMKV().putString("cms_charge_url", cmsChargeUrl)
                    }

                    // 判断当前用户是不是测试号数据
                    val userId = MMKV.defaultMMKV().getString("cur_user_id", "")
                    // The flag is rewritten on every config that lists testers, so a user dropped
                    // from the list gets false on the next load.
                    if (userId != null) {
                        val usersTest = body.optString("testers")
                        if (usersTest.isNotBlank()) {
                            // Whole ids only: "1001" and "" are no testers in "10012,10013".
                            MMKV.defaultMMKV().putBoolean(
                                "is_instant_update_test", Regex("\\d+").findAll(usersTest).any { it.value == userId }
                            )
                        }
                    }

                    // 测试或者正式获取ip和port
                    if (userTestMode == 2) {
                        // Mode 2 reads hosts from the test_mode_conf URL in place of web_hosts; in
                        // both branches the current config URL is passed along with the hosts URL.
                        val testConfUrl =
                            MMKV.defaultMMKV().getString("test_mode_conf", null)
                        if (testConfUrl != null && testConfUrl.isNotBlank()) {
                            LogUtil.addLog("使用测试模式的conf地址", testConfUrl)
                            Api.getIpAndPort(url, testConfUrl, true)
                        }
                    } else {
                        val webHostsUrl = body.optString("web_hosts")
                        if (webHostsUrl.isNotBlank()) {
                            Api.getIpAndPort(url, webHostsUrl, true)
                        }
                    }

                    // web_localhosts holds encrypted newline-separated host:port text and is the
                    // only address source checked inside this method; a blank value counts as a
                    // failed config.
                    val localHost = body.optString("web_localhosts")
                    val addressList = AesUtil.decrypt(localHost)

                    if (localHost.isBlank()) {
                        resultError("ip地址获取失败，获取到的web_localhosts为空", url)
                        return@Thread
                    }

                    val ipList = addressList.split("\n")
                    val newIpList = ArrayList(ipList)
                    newIpList.removeAll {
                        !RegexUtil.checkAddressAndPort(it)
                    }

                    if (newIpList.size > 0) {
                        // 获取到的ip和port异常也认为xml错误
                        var firstAddress = newIpList[0]
                        if (!firstAddress.contains(":")) {
                            resultError("ip地址获取失败，解析web_localhosts得到的值为$firstAddress", url)
                            return@Thread
                        }
                        LogUtil.addLog("从web_localhosts获取到ip地址", "$url\n$newIpList")
                        // Stored as the web_localhosts list tagged with this config URL;
                        // selectAddress ranks it last, after wfname1 and web_hosts.
                        updateIpAndPortModel(from_web_localhosts = newIpList, conf = url)
                    } else {
                        // 取出的ip地址为空等效xml错误
                        resultError("ip地址获取失败，解析web_localhosts未获得ip和port", url)
                    }

                    // Game host URLs go to Api, while the encrypted local game list below is
                    // filtered and handed to GameSocketHelper only when at least one entry passes.
                    val gameHosts = body.optString("game_hosts")
                    if (gameHosts.isNotBlank()) {
                        Api.getGameIpAndPort(gameHosts)
                    }

                    val gameLocalhosts = body.optString("game_localhosts")
                    if (!gameLocalhosts.isNullOrBlank()) {
                        var gameAddressList = AesUtil.decrypt(gameLocalhosts)
                        val gameIpList = gameAddressList.split("\n")
                        val newGameIpList = ArrayList(gameIpList)
                        newGameIpList.removeAll {
                            !RegexUtil.checkAddressAndPort(it)
                        }
                        if (newGameIpList.size > 0) {
                            GameSocketHelper.setAddresses(newGameIpList)
                        }
                    }

                    // 为闲娱游戏设置轮播图
                    val bannerJsonArray = body.optJSONArray("home_page_banners")
                    if (bannerJsonArray != null) {
                        // Entries are joined with commas and no trailing comma, so ["a", "b", "c"]
                        // is stored as "a,b,c".
                        val builder = StringBuilder()
                        for (i in 0 until bannerJsonArray.length()) {
                            builder.append(bannerJsonArray.optString(i))
                            if (i != bannerJsonArray.length() - 1) {
                                builder.append(",")
                            }
                        }
                        MMKV.defaultMMKV().putString("home_page_banners", builder.toString())
                    }

                    // 个人中心活动页图(gif)
                    val activityGif = body.optString("my_page_activity_gif")
                    if (!activityGif.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("my_page_activity_gif", activityGif)
                    }

                    // ty_notices_url-闲娱公告
                    val tyNoticesUrl = body.optString("ty_notices_url")
                    if (!tyNoticesUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("ty_notices_url", tyNoticesUrl)
                    }
                    // ty_result_url - 闲娱开奖
                    val tyResultUrl = body.optString("ty_result_url")
                    if (!tyResultUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("ty_result_url", tyResultUrl)
                    }
                    // ty_tutorial_url - 帮助中心 游戏教程
                    val tyTutorialUrl = body.optString("ty_tutorial_url")
                    if (!tyTutorialUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("ty_tutorial_url", tyTutorialUrl)
                    }
                    // ty_betting_rules_url - 帮助中心 游戏规则

                    val tyBettingRulesUrl = body.optString("ty_betting_rules_url")
                    if (!tyBettingRulesUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("ty_betting_rules_url", tyBettingRulesUrl)
                    }
                    // guide_url - 帮助中心 引导页

                    val guideUrl = body.optString("guide_url")
                    if (!guideUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("guide_url", guideUrl)
                    }
                    // about_us_url - 关于我们条款

                    val aboutUsUrl = body.optString("about_us_url")
                    if (!aboutUsUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("about_us_url", aboutUsUrl)
                    }

                    // sponsor_url - 常见问题

                    val sponsorUrl = body.optString("sponsor_url")
                    if (!sponsorUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("sponsor_url", sponsorUrl)
                    }

                    // gamelogourl - 游戏logo

                    val gameLogoUrls = body.optJSONArray("gamelogourl")
                    if (gameLogoUrls != null) {
                        if (SocketHelper.gameLogoUrls == null) {
                            SocketHelper.gameLogoUrls = ArrayList()
                        } else {
                            SocketHelper.gameLogoUrls?.clear()
                        }
                        for (i in 0 until gameLogoUrls.length()) {
                            SocketHelper.gameLogoUrls?.add(gameLogoUrls.optString(i))
                        }
                    }

                    // 渠道指纹信息
                    val fingerprint = body.optString("fingerprint")

                    if (!fingerprint.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("fingerprint", fingerprint)
                    }
                    // Stored without the blank check its neighbours use, so a config without
                    // resources_url overwrites the stored value.
                    val resourceUrl = body.optString("resources_url")
                    MMKV.defaultMMKV().putString("resources_url", resourceUrl)

                    // 登录界面的logoUrl
                    val logoUrl = body.optString("logo_url")
                    if (!logoUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("logo_url", logoUrl)
                    }

                    // 加载页的loadingUrl 地址有变化时用glide预先下载
                    val loadingUrl = body.optString("loading_url")
                    if (!loadingUrl.isNullOrBlank()) {
                        val lastUrl = MMKV.defaultMMKV().getString("loading_url", null)
                        // Only a changed URL is preloaded; the new value is written in
                        // onResourceReady, so a failed download leaves the old URL stored and the
                        // next config load tries again.
                        if (lastUrl == null || lastUrl != loadingUrl) {
                            Glide.with(App.instance).downloadOnly().load(loadingUrl)
                                .listener(object : RequestListener<File> {
                                    override fun onLoadFailed(
                                        e: GlideException?,
                                        model: Any?,
                                        target: Target<File>?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // Returning false from both listener methods lets Glide
                                        // carry on with its own handling of the result.
                                        return false
                                    }

                                    override fun onResourceReady(
                                        resource: File?,
                                        model: Any?,
                                        target: Target<File>?,
                                        dataSource: DataSource?,
                                        isFirstResource: Boolean
                                    ): Boolean {
                                        // 下载完成后再记录新的loadingUrl
                                        MMKV.defaultMMKV().putString("loading_url", loadingUrl)
                                        return false
                                    }
                                }).preload()
                        }
                    }

                    // 异常登录状态下的url
                    val nologinObUrl = body.optString("nologin_ob")
                    if (!nologinObUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("nologin_ob", nologinObUrl)
                    }
                    val nologinFbUrl = body.optString("nologin_fb")
                    if (!nologinFbUrl.isNullOrBlank()) {
                        MMKV.defaultMMKV().putString("nologin_fb", nologinFbUrl)
                    }
                    // Reached only when the body was processed without an early return; the two
                    // early returns above skip both the event and saving the index.
                    EventBusHelper.post(GetXmlInfoSuccessEvent())
                    MMKV.defaultMMKV().putInt("xml_success_index", index)

                } else {
                    resultError("ip地址获取失败，获取到的数据没有body字段\n$xmlResponse", url)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any exception here, from the HTTP call, JSON parsing or decryption, clears the
                // guard and moves on to the next URL through resultError.
                isRunning = false
                resultError("ip地址获取失败\n${e.printStackTrace()}", url)
            }
        }.start()
    }

    /**
     * confResult或者wfnameResult不为空，更新ip和port的列表。
     */
    fun updateIpAndPortModel(
        from_web_localhosts: ArrayList<String>? = null, from_web_hosts: ArrayList<String>? = null,
        from_wfname1: ArrayList<String>? = null, conf: String? = null, wfname1: String? = null
    ) {
        // Created empty when neither this method nor selectAddress has built the model yet.
        if (ipAndPortModel == null) {
            ipAndPortModel = IpAndPortModel()
        }

        // Only one list is replaced per call, checked in the order web_localhosts, web_hosts,
        // wfname1; the other lists keep their earlier values.
        if (from_web_localhosts != null) {
            ipAndPortModel?.from_web_localhosts = from_web_localhosts
            ipAndPortModel?.conf = conf
        } else if (from_web_hosts != null) {
            ipAndPortModel?.from_web_hosts = from_web_hosts
            ipAndPortModel?.conf = conf
        } else if (from_wfname1 != null) {
            ipAndPortModel?.from_wfname1 = from_wfname1
            ipAndPortModel?.wfname1 = wfname1
        }

        // Persisted as JSON so selectAddress can rebuild the model after a restart.
        MMKV.defaultMMKV().putString("ip_and_port_model", gson.toJson(ipAndPortModel))

        // 当前没有可用的ip地址时重新选取
        if (ip == null || port == null) {
            selectAddress()
            if (ip != null && port != null) {
                startSocket()
            }
        }
        // Ends the resultError guard, since an address list has now arrived.
        isRunning = false
    }

    @Synchronized
    private fun selectAddress() {
        // On first use the model is restored from MMKV; a missing or unreadable value gives an
        // empty model, which yields no candidates.
        if (ipAndPortModel == null) {
            val ipAndPortModelStr = MMKV.defaultMMKV().getString("ip_and_port_model", null)
            ipAndPortModel = try {
                if (ipAndPortModelStr != null) {
                    gson.fromJson(StringReader(ipAndPortModelStr), IpAndPortModel::class.java)
                } else {
                    IpAndPortModel()
                }
            } catch (e: Exception) {
                IpAndPortModel()
            }
        }
        // With no address set this becomes "null:null", which matches no list entry.
        val oldIpAndPort = "$ip:$port"
        val candidates = mutableListOf<String>()
        // 按wfname > web_hosts > web_localhosts的顺序选取addressPort
        ipAndPortModel?.from_wfname1?.let {
            // An entry qualifies when it is not the address just used and has failed fewer than
            // two times; with "hostA:81" current and "hostB:82" at count 2, both are skipped.
            val usable =
                it.filter { addressPort ->
                    addressPort != oldIpAndPort && (disConnectAddressMap[addressPort]
                        ?: 0) < 2
                }
            candidates.addAll(usable)
        }
        ipAndPortModel?.from_web_hosts?.let {
            val usable =
                it.filter { addressPort ->
                    addressPort != oldIpAndPort && (disConnectAddressMap[addressPort]
                        ?: 0) < 2
                }
            candidates.addAll(usable)
        }
        ipAndPortModel?.from_web_localhosts?.let {
            val usable =
                it.filter { addressPort ->
                    addressPort != oldIpAndPort && (disConnectAddressMap[addressPort]
                        ?: 0) < 2
                }
            candidates.addAll(usable)
        }

        // 重置当前addressPort
        ip = null
        // Cleared before choosing, so when nothing qualifies the callers see null and fall back to
        // the config chain.
        port = null

        // Clearing the counts when nothing qualifies makes every address eligible again on the
        // next call, while ip and port stay null for this one.
        if (candidates.size == 0) {
            // ip和port都用不了，重置所有ip和port
            disConnectAddressMap.clear()
        } else {
            // The lists were appended in priority order, so the first entry wins: any usable
            // wfname1 address beats every web_hosts one, and any web_hosts address beats every
            // web_localhosts one.
            val addressPort = candidates[0]
            ip = addressPort.split(":").safeGet(0)
            port = addressPort.split(":").safeGet(1)
            // In test mode 3 with a test address set, this overwrites the pick.
            checkTestModeIpAndPort()
        }
    }

    private fun startSocket() {
        if (ip == null || port == null) {
            return
        }
        // Cancelling the previous timer drops socket creations still pending from an earlier
        // round; purge only removes cancelled tasks from its queue.
        startTimer?.purge()
        startTimer?.cancel()
        startTimer = null

        socketList.forEach {
            it.socket.removeCallback()
            it.socket.disconnect()
        }
        socketList.clear()
        // Reset so that the first socket to finish its token exchange in this round becomes
        // current.
        currentSocketTag = null

        startTimer = Timer()
        // Three sockets are opened at 0, 1000 and 2000 ms on the single startTimer thread, one
        // after another.
        for (i in 0 until 3) {
            startTimer?.schedule(timerTask {
                val socket = createSocket()
                socketList.add(SocketModel("tag" + socketList.size, socket, isConnected = false))
                // Connect only once the model is listed: its callbacks look it up by tag.
                val portInt = port?.toIntOrNull()
                if (ip != null && portInt != null) {
                    socket.connect(ip, portInt)
                }
            }, 1000L * i)
        }
        // A separate one-shot Timer checks after 5 seconds, once the staggered connects have had
        // time; if none of them reports connected, it switches address through retryConnect.
        Timer().schedule(
            timerTask {
                // 5秒后仍没有任何socket连上则换地址重连
                if (!isHasConnectedSocket()) {
                    retryConnect()
                }
            }, 5000
        )
    }

    /**
     * 创建一个TaskCenter并设置回调
     */
    @Synchronized
    private fun createSocket(): TaskCenter {
        // The tag comes from the current list size, the same expression startSocket uses for the
        // model it adds right after, so the model and its TaskCenter carry the same tag.
        val task = TaskCenter(
            "tag" + socketList.size,
            heartbeatSendData,
            heartbeatReceiveData
        )
        // 设置断开连接的回调

        task.setDisconnectedCallback { _, socketTag, address ->
            synchronized(disConnectAddressMap) {
                // Both connection callbacks lock on disConnectAddressMap so one address's
                // read-increment-write is not interleaved between sockets; disconnects from any
                // address other than the current one are ignored.
                if (address == "$ip:$port") {
                    val socketModel = socketList.firstOrNull {
                        it.tag == socketTag
                    }
                    socketModel?.token = null
                    socketModel?.keyBean = null
                    socketModel?.isConnected = false
                    var count = disConnectAddressMap[address] ?: 0
                    // 此处公用一套addressPort记录，断开2次连接就重新更换一套addressPort
                    if (count >= 2) {
                        // 重试
                        retryConnect()
                        return@setDisconnectedCallback
                    }
                    Log.i(TAG, "createSocket: setDisconnectedCallback-$count")
                    // Counts are shared by all three sockets on an address: failures raise it 0 to
                    // 1 to 2 with a reconnect each time, and the next failure, seeing 2, abandons
                    // the address through retryConnect.
                    count++
                    disConnectAddressMap[address] = count
                    if (ip == null || port == null) {
                        return@setDisconnectedCallback
                    }
                    // In the background the failure is counted but nothing reconnects until the
                    // pool is rebuilt.
                    if (AppUtil.isAppForeground()) {
                        socketModel?.socket?.resetConnect(ip, port!!.toInt())
                        // When the dropped socket was the current one, traffic moves to another
                        // connected socket, which is logged in again.
                        if (socketTag == currentSocketTag) {
                            switchNextSocket()
                        }
                    }
                }
            }
        }
        // 连接失败重连（非正常断开连接重连）
        task.setConnectedCallback { result, address, tag ->
            synchronized(disConnectAddressMap) {
                // A failed connect follows the same per-address counting as a disconnect, but it
                // is not limited to the current address and never changes the current socket.
                if (!result) {
                    var count = disConnectAddressMap[address] ?: 0
                    if (count >= 2) {
                        // 重试
                        retryConnect()
                        return@setConnectedCallback
                    }
                    Log.i(TAG, "createSocket: setConnectedCallback-$count")
                    count++
                    disConnectAddressMap[address] = count
                    if (ip == null || port == null) {
                        return@setConnectedCallback
                    }
                    // 连接失败，出现异常，把socket重置
                    val socketModel = socketList.firstOrNull { it.tag == tag }
                    socketModel?.token = null
                    socketModel?.keyBean = null
                    socketModel?.isConnected = false
                    // The model's handshake state is dropped and this socket tries the same
                    // address again.
                    socketModel?.socket?.resetConnect(ip, port!!.toInt())
                } else {
                    // 连接成功，放对应的socketModel加上连接成功的状态
                    val socketModel = socketList.firstOrNull { it.tag == tag }
                    // A success resets the address's count to 0, so only failures with no success
                    // between them lead to a switch.
                    socketModel?.isConnected = true
                    disConnectAddressMap[address] = 0
                }
            }
        }
        // 收到消息
        task.setReceivedCallback { message, tag ->
            if (message == null)
                return@setReceivedCallback
            // Only text shaped like one JSON object is handled; anything else is dropped.
            if (message.startsWith("{") && message.endsWith("}")) {
                // The try covers the whole handler, but the catch below takes only org.json's
                // JSONException.
                try {
                    val jsonObject = JSONObject(message)
                    val messageTag = jsonObject.optString("tag")
                    val result = jsonObject.optString("result")

                    // The server's token message starts the handshake: its KeyBean is stored on
                    // the model and on the TaskCenter, createToken answers it, and nothing else in
                    // this callback runs for it.
                    if (messageTag == "token") {
                        val keyBean: BaseBean<KeyBean> = gson.fromJson(
                            message,
                            object : TypeToken<BaseBean<KeyBean>>() {}.type
                        )
                        val socketModel = socketList.firstOrNull { it.tag == tag }
                        socketModel?.keyBean = keyBean.body
                        socketModel?.socket?.setKeyBean(keyBean.body)
                        socketModel?.let {
                            createToken(it)
                        }
                        return@setReceivedCallback
                    }

                    // A reply carrying the tag of the last unanswered request clears it, so it is
                    // not resent after the next login.
                    if (messageTag == lastSendBean?.tag) {
                        // 返回这个tag证明之前请求的消息已经收到 不用再重新发送了
                        lastSendBean = null
                    }
                    // Login and register never become lastSendBean, so what is resent here is the
                    // last other request still waiting for its reply.
                    if (messageTag == "account_login" && result == "ok") {
                        // 登录成功后重发最近一次未收到回复的数据
                        lastSendBean?.let {
                            send(it)
                        }
                    }

                    if (messageTag == "recharge_bank_merchant_order_new" || messageTag == "recharge_bank_merchant_order_v2") {
                        if (result != "ok") {
                            // A result such as "1|x,y" is split into ["1|x", "y"] and posted as
                            // the order's address list with the other fields null; a non-ok result
                            // without the leading "1|" or without a comma is posted as an error.
                            if (result.startsWith("1|") && result.indexOf(",") != -1) {
                                // result中以逗号分隔出支付地址
                                val list = result.split(",")
                                val bean = RechargeBankMerchantOrderBean(null, null, list)
                                val beanValue = BaseBean(
                                    bean,
                                    messageTag,
                                    Api.type_account_service
                                )
                                EventBusHelper.post(
                                    RechargeBankMerchantOrderEvent(
                                        beanValue
                                    )
                                )
                            } else {
                                EventBusHelper.post(ErrorEvent(result, messageTag))
                            }
                        } else {
                            val bean: BaseBean<RechargeBankMerchantOrderBean> = getData(message)
                            EventBusHelper.post(RechargeBankMerchantOrderEvent(bean))
                        }
                        return@setReceivedCallback
                    }
                    // These four tags, and any empty or ok result, go on to the when below; every
                    // other result becomes an ErrorEvent, using the body text when present, and
                    // nothing else is posted for that message.
                    if (messageTag == "logout_thirdplat_game" || messageTag == "account_login" || messageTag == "login_thirdplat_game_app" || messageTag == "bank_login" || result.isEmpty() || result == "ok") {

                    } else {
                        val errorMessage = jsonObject.optString("body")
                        if (errorMessage.isNotEmpty()) {
                            EventBusHelper.post(ErrorEvent(errorMessage, messageTag))
                        } else {
                            EventBusHelper.post(ErrorEvent(result, messageTag))
                        }
                        return@setReceivedCallback
                    }

                    // 向主页发送tag 进行对应界面刷新
                    when (messageTag) {
                        "get_account" -> {
                            // 账户信息
                            val bean: BaseBean<UserInfoBean> = getData(message)
                            EventBusHelper.post(AccountInfoInfoEvent(bean))
                            // A wfname1 value is saved, becomes the last fallback source for
                            // resultError, and its host list is requested right away.
                            val wfname1 = bean.body?.wfname1
                            if (wfname1 != null) {
                                MMKV.defaultMMKV().putString("wfname1", wfname1)
                                wfname1Url = wfname1
                                // 请求ip和port
                                Api.getIpAndPort(wfname1, wfname1)
                            }
                        }
                        "send_phone_code1" -> {
                            EventBusHelper.post(SendPhoneCodeSuccessEvent())
                        }
                        "account_register_new" -> {
                            EventBusHelper.post(OpenAccountEvent(getData(message)))
                        }
                        "account_login" -> {
                            // 走到这里证明自动登录或者普通登录事件完成
                            if (result.isEmpty() || result == "ok") {
                                val bean: BaseBean<UserBean> =
                                    getData(message)
                                EventBusHelper.post(LoginEvent(bean))
                            } else {
                                if (result.contains("该账号已经被禁止登陆")) {
                                    EventBusHelper.post(AccountProhibitedEvent())
                                }
                                val bean: BaseBean<UserBean> = BaseBean(
                                    null,
                                    "account_login",
                                    Api.type_account_service,
                                    result
                                )
                                EventBusHelper.post(LoginEvent(bean))

                                // 清空token  socket断开重连
                                startSocket()
                                // Together with the rebuild all per-address failure counts are
                                // dropped.
                                disConnectAddressMap.clear()
                            }
                        }
                        "again_bank_merchant_order" -> {
                            // 请求更换充值订单
                            EventBusHelper.post(AgainBankMerchantOrderEvent(getData(message)))
                        }
                        "get_activity_new_list" -> {
                            EventBusHelper.post(ActivityListEvent(getData(message)))
                        }
                        "get_task_new_list" -> { // 领取任务的类型列表
                            EventBusHelper.post(TaskTypeListEvent(getData(message)))
                        }
                        "get_user_payment_list_sort_new_icon" -> {
                            // 只是请求刷新充值列表页面的数据
                            LogUtil.addLog("刷新充值列表数据", message)
                            EventBusHelper.post(UserPaymentListEvent(getData(message)))
                        }
                        "reset_password_new" ->  // 修改密码返回消息
                        {
                            EventBusHelper.post(ChangePwdEvent(getData(message)))
                        }
                        "change_bank_password" -> {
                            EventBusHelper.post(ChangeBankPwdEvent(getData(message)))
                        }
                        "get_user_wins_byday_2" -> {
                            EventBusHelper.post(UserWinsByDayEvent(getData(message)))
                        }
                        "get_exchange_zfb_args" -> {
                            EventBusHelper.post(BankListEvent(getData(message)))
                        }
                        "mail_list" -> {
                            EventBusHelper.post(MailListEvent(getData(message)))
                        }
                        "mail_read" -> {
                            EventBusHelper.post(ReadMessagesEvent())
                        }
                        "get_notice_new_list" -> {
                            EventBusHelper.post(NoticeListEvent(getData(message)))
                        }
                        "get_real_data" -> {
                            EventBusHelper.post(RealDataEvent(getData(message)))
                        }
                        "treasure_to_zfb_fare_mult_bag" ->  // 提领返回消息
                        {
                            EventBusHelper.post(WithdrawEvent(getData(message)))
                        }

                        "get_gamesconctrl_gamesinfo_new_v2" -> { // 获取游戏列表返回消息 带游戏封面
                            val bean: BaseBean<GamesconctrlGamesinfoNewBean> =
                                getData(
                                    message
                                )
                            // 给每个gameitem加上cid
                            bean.body?.list?.forEach {
                                it.cid = bean.body.cid
                            }

                            EventBusHelper.post(
                                GamesconctrlGamesinfoNewEvent(
                                    bean
                                )
                            )
                        }
                        "get_gamesconctrl_typesinfo_v2" -> {
                            // 父游戏类型
                            EventBusHelper.post(GamesconctrlTypesinfoEvent(getData(message)))
                        }
                        "get_gamesconctrl_platsinfo_v2" -> {
                            // 平台信息
                            val bean: BaseBean<List<GamesconctrlPlatsinfoBean>> =
                                getData(message)
                            // 返回的cid用于区分平台信息属于哪个类型
                            val cid = bean.body?.safeGet(0)?.cid
                            EventBusHelper.post(GamesconctrlPlatsinfoEvent(cid, bean))
                        }
                        "get_gamesinfo_global_search" -> {
                            EventBusHelper.post(SearchGameEvent(getData(message)))
                        }
                        "login_thirdplat_game_app" -> {
                            EventBusHelper.post(LoginThirdplatGameEvent(getData(message)))
                        }
                        "logout_thirdplat_game" ->  // 游戏退出
                        {
                            EventBusHelper.post(LogoutThirdPlaEvent(getData(message)))
                        }
                        "bag2bank" -> {
                            //转入余额
                            EventBusHelper.post(TransferEvent(true, "转入成功"))
                        }
                        "bank2bag" -> {
                            //转出余额
                            EventBusHelper.post(TransferEvent(false, "转出成功"))
                        }
                        "bank_login" -> {
                            // bank_login skips the error filter, so the raw result, ok or not, is
                            // posted.
                            EventBusHelper.post(BankLoginEvent(result))
                        }
                        "bank_record_json_v2" -> {
                            //存提记录
                            EventBusHelper.post(BankRecordEvent(getData(message)))
                        }
                        "plat_code_list" -> {
                            //平台的code列表
                            EventBusHelper.post(PlatCodeListEvent(getData(message)))
                        }
                        "my_extension_v2" -> {
                            //获取我的推广信息
                            EventBusHelper.post(MyExtensionEvent(getData(message)))
                        }
                        "promotion_manage_agent" -> {
                            //我的会员
                            EventBusHelper.post(
                                QueryPromotionManageAgentEvent(
                                    getData(message)
                                )
                            )
                        }
                        "promotion_under_query" -> {
                            //指定代理下会员查询
                            EventBusHelper.post(QueryPromotionUnderEvent(getData(message)))
                        }
                        "promotion_my_player" -> {
                            //直属会员
                            EventBusHelper.post(QueryMyPlayerEvent(getData(message)))
                        }
                        "recharge_way_list" -> {
                            //获取充值列表
                            EventBusHelper.post(GetRechargeWayListEvent(getData(message)))
                        }
                        "cms_info_for_web" -> {
                            EventBusHelper.post(CmsInfoEvent(getData(message)))
                        }
                        "get_promotion_v2" -> {
                            //获取新的推广域名
                            EventBusHelper.post(GetPromotionEvent(getData(message)))
                        }
                        "get_rooms" -> {
                            //获取直播间信息
                            EventBusHelper.post(GetRoomsEvent(getData(message)))
                        }
                        "get_bind_account_list" -> {
                            //获取绑定账号列表
                            EventBusHelper.post(
                                BindAccountListEvent(
                                    getData(message)
                                )
                            )
                        }
                        "bind_pay_account_mult_sdv2" -> {
                            //绑定收款账号
                            EventBusHelper.post(BindAccountEvent())
                        }
                        "thirdplatform_backmoney_info_xpj" -> {
                            //获取洗吗
                            EventBusHelper.post(SelfHelpXiMaEvent(getData(message)))
                        }
                        "thirdplatform_backmoney_xpj" -> {
                            //洗码转入余额
                            EventBusHelper.post(GetXiMaMoneyEvent(getData(message)))
                        }
                        "thirdplatform_backmoney_record_v2" -> {
                            //洗吗记录
                            EventBusHelper.post(XiMaRecordEvent(getData(message)))
                        }
                        "account_loginkey" -> {
                            val bean: BaseBean<UserBean> =
                                getData(message)
                            EventBusHelper.post(RegisterEvent(bean))
                        }
                        "agentreward_v2" -> {
                            //推广界面领取代理收入
                            EventBusHelper.post(AgentrewardEvent())
                        }
                        "un_bind_pay_account_mult" -> {
                            //删除绑定账号
                            EventBusHelper.post(UnBindAccountEvent())
                        }
                        "get_coin_rate" -> {
                            //体验金比例
                            EventBusHelper.post(CoinRateEvent(getData(message)))
                        }
                        "get_user_withdraw_limit" -> {
                            //用户提款信息
                            EventBusHelper.post(UserWithdrawLimitEvent(getData(message)))
                        }
                        "get_wechat_web" -> {
                            //微信列表
                            EventBusHelper.post(GetWechatWebEvent(getData(message)))
                        }
                        "continue_bank_merchant_order" -> {
                            //更换存款单号
                            EventBusHelper.post(
                                ContinueBankMerchantOrderEvent(
                                    getData(message)
                                )
                            )
                        }
                        "cancel_deliver_bank_merchant_order" -> {
                            EventBusHelper.post(CancelDeliverBankMerchantOrderEvent())
                        }
                        "deliver_bank_merchant_pay_record" -> {
                            //获取存款记录
                            EventBusHelper.post(DeliverBankMerchantPayRecordEvent(getData(message)))
                        }
                        "game_record_category" -> {
                            EventBusHelper.post(GameRecordListEvent(getData(message)))
                        }
                        "game_record_detail" -> {
                            EventBusHelper.post(GameRecordDetailListEvent(getData(message)))
                        }
                        "drop_goods_address" -> {
                            //删除收货地址
                            EventBusHelper.post(UpdateAddressListEvent())
                        }
                        "goods_address_list" -> {
                            //获取收货地址列表
                            EventBusHelper.post(AddressListEvent(getData(message)))
                        }
                        "backmoney_record_detail_xpj" -> {
                            //洗吗具体记录
                            EventBusHelper.post(BackMoneyRecordDetailEvent(getData(message)))
                        }
                        "update_goods_address" -> {
                            //修改收货地址
                            EventBusHelper.post(UpdateAddressListEvent())
                        }
                        "create_goods_address" -> {
                            //新增收货地址
                            EventBusHelper.post(UpdateAddressListEvent())
                        }
                        "sign_activity_new" -> {
                            //领取成功 未领取中都走这
                            EventBusHelper.post(EveryDaySignInResultEvent(getData(message)))
                        }
                        "get_zfb_account_mult_sdv2" -> {
                            EventBusHelper.post(AccountMultEvent(getData(message)))
                        }
                        "get_nnpool_infos" -> {
                            //百人游戏   请求游戏数据返回
                            EventBusHelper.post(NNPoolEvent(getData(message)))
                        }
                        "get_betmatch_infos" -> {
                            //百人游戏  请求游戏数据返回
                            EventBusHelper.post(BrnnBetMatchInfosEvent(getData(message)))
                        }
                        "get_games_collect_v2" -> {
                            //获取收藏的游戏
                            val bean: BaseBean<GamesconctrlGamesinfoNewBean> =
                                getData(message)
                            // 给每个gameitem加上cid
                            bean.body?.list?.forEach {
                                it.cid = bean.body.cid
                            }
                            EventBusHelper.post(CollectGamesEvent(bean))
                        }
                        "update_games_collect" -> return@setReceivedCallback//更新游戏收藏 不做处理
                        "bind_real_name" -> {
                            EventBusHelper.post(BindRealNameEvent())
                        }
                        "bind_phone" -> {
                            // The result is passed on as it is; bind_phone replies only reach here
                            // when it is empty or ok.
                            val content = jsonObject.optString("result")
                            EventBusHelper.post(BindPhoneEvent(content))
                        }
                        "receive_task_new" -> {
                            //领取界面右侧任务
                            EventBusHelper.post(ReceiveTaskEvent("领取成功"))
                        }
                        "withdraw_check" -> {
                            //提现校验 ==》提现进度
                            EventBusHelper.post(WithdrawCheckEvent(getData(message)))
                        }
                        "withdraw_bank_record_sdv2" -> {
                            //银行提款记录
                            EventBusHelper.post(WithdrawBankRecordEvent(getData(message)))
                        }
                        "withdraw_userDealCheck_record_sdv2" -> {
                            EventBusHelper.post(WithdrawUserDealCheckRecordEvent(getData(message)))
                        }
                        "get_zfg_charge_record" -> {
                            EventBusHelper.post(WithdrawRecordEvent(getData(message)))
                        }
                        "game_record" -> {
                            EventBusHelper.post(GameRecordEvent(getData(message)))
                        }
                        "under_detail" -> {
                            //下级会员详细信息
                            EventBusHelper.post(PlayerDetailEvent(getData(message)))
                        }
                        "modify_player_info" -> {
                            EventBusHelper.post(ModifyPlayerInfoEvent(getData(message)))
                        }
                        "login_thirdplat_game_v2" -> {
                            //游戏登录
                            EventBusHelper.post(LoginThirdplatGameEventV2(getData(message)))
                        }
                        "logout_thirdplat_hand" -> {
                            //游戏退出
                            EventBusHelper.post(LogoutThirdplatHandEvent(getData(message)))
                        }
                        "check_deliver_bank_merchant_order_bag" -> {
                            //提交申请vip提现
                            EventBusHelper.post(VipWithdrawEvent(getData(message)))
                        }
                        "deliver_bank_merchant_withdrawal_record" -> {
                            //vip提现记录
                            EventBusHelper.post(VipWithdrawRecordEvent(getData(message)))
                        }
                        "thirdplatform_vip_award_xpj" -> {
                            EventBusHelper.post(XiMaVipAwardEvent(getData(message)))
                        }
                        "recharge_vip_reward" -> {
                            EventBusHelper.post(RechargeVipRewardEvent())
                        }
                        "recharge_vip_reward_info_xpj" -> {
                            EventBusHelper.post(RechargeVipRewardInfoEvent(getData(message)))
                        }
                        "promotion_source_xpj" -> {
                            EventBusHelper.post(ExtensionSourceEvent(getData(message)))
                        }
                        "team_manage_v2" -> {
                            EventBusHelper.post(TeamManageEvent(getData(message)))
                        }
                        "commission_table_xpj" -> {
                            EventBusHelper.post(CommissionTableEvent(getData(message)))
                        }
                        "agent_charge_history_new" -> {
                            EventBusHelper.post(ChargeHistoryEvent(getData(message)))
                        }
                        //获取代理记录列表--------------
                        "agent_report_forms" -> {
                            EventBusHelper.post(AgentReportFormsEvent(getData(message)))

                        }

                        // 领取记录
                        "receive_record" -> {
                            EventBusHelper.post(ReceiveRecordEvent(getData(message)))
                        }
                        else -> {
                        }
                    }
                } catch (e: JSONException) {
                    // 容错处理
                    return@setReceivedCallback
                }
            }
        }
        return task
    }

    @Synchronized
    fun switchNextSocket() {
        // Picks the first connected socket other than the current one; if none qualifies, the
        // current tag stays unchanged and no login is sent.
        val socketModel = socketList.find {
            it.tag != currentSocketTag && it.isConnected
        }
        if (socketModel != null) {
            currentSocketTag = socketModel.tag
            val bean = Constants.userBean
            if (bean != null) {
                // The name and password come from Constants.userBean here, while createToken
                // prefers the stored last_login_username for the name.
                Api.accountLogin(
                    bean.username, bean.getPassword(), Constants.deviceId ?: "",
                    Constants.deviceId ?: "", 1, 1,
                    0, "",
                    0,
                    mainAgentId,
                    openIdName,
                )
            }
        }
    }

    @Synchronized
    private fun retryConnect() {
        // The pool is torn down even in the background, leaving no sockets until it is rebuilt.
        socketList.forEach {
            it.socket.removeCallback()
            it.socket.disconnect()
        }
        socketList.clear()
        // 切换到后台时不重连
        if (!AppUtil.isAppForeground()) {
            return
        }
        // A null address after selectAddress means every candidate is used up, so the search moves
        // to the next config URL; the empty url only shows in the log.
        selectAddress()
        if (ip != null && port != null) {
            startSocket()
        } else {
            resultError("当前ip全不可用，切换下一个xml寻找", "")
        }
    }


    /**
     * data类转换
     */
    private inline fun <reified T> getData(json: String): BaseBean<T> {
        val jsonObject = JSONObject(json)
        val result = jsonObject.optString("result")
        // A non-ok result is never parsed: the caller gets a BaseBean with a null body carrying
        // the tag and the result text.
        if (result != "ok") {
            return BaseBean(
                null,
                jsonObject.optString("tag"),
                Api.type_account_service,
                result
            )
        }
        // reified T lets the TypeToken keep BaseBean<T> with its real type argument at each call
        // site, so Gson builds the body as the expected model.
        val data = gson.fromJson<BaseBean<T>>(json, object : TypeToken<BaseBean<T>>() {}.type)
        // A null parse result falls back to the same error-shaped bean.
        return data ?: BaseBean(
            null,
            jsonObject.optString("tag"),
            Api.type_account_service,
            result
        )
    }


    /**
     * 收到sample tag 合成第三步， 发送token
     */
    @Synchronized
    private fun createToken(socketModel: SocketModel) {
        val keyBean = socketModel.keyBean
        if (keyBean != null) {
            // nextInt(254) returns 0 to 253, so the token is 1 to 254; it is kept on the model and
            // later on the TaskCenter.
            val token: Int = SecureRandom().nextInt(254) + 1
            socketModel.token = token
            // The server's sample goes back XORed with the token, and c below is the token raised
            // to the power p modulo n, with p and n taken from the server's public key.
            val sample: Int = token xor keyBean.sample
            val p: Int = keyBean.pubkey[0].toInt()
            val n: Int = keyBean.pubkey[1].toInt()
            // 模幂运算 c = token的p次方 % n
            var a = token
            var b = p
            var c = 1
            // Square-and-multiply: with token 5, p 3 and n 33 the loop runs once (c 5, a 25, b 1),
            // and the step after it gives 5 times 25 mod 33 = 26, which equals 125 mod 33.
            while (b > 1) {
                if ((b and 1) != 0)
                    c = c * a % n
                a = a * a % n
                b = b shr 1
            }
            c = c * a % n
            val jsonObject = JSONObject()
            val body = JSONObject()
            body.put("crypt_sample", sample)
            body.put("crypt_token", c)
            jsonObject.put("body", body)
            jsonObject.put("tag", "token")
            jsonObject.put("type", "socket")
            // The answer goes out through beforeLogin, the same path send uses for login and
            // register.
            socketModel.socket.beforeLogin(jsonObject.toString())
            socketModel.socket.setToken(token)
            // The first socket to finish this step becomes current; the others complete the
            // handshake but do not log in.
            if (currentSocketTag == null) {
                currentSocketTag = socketModel.tag
            }
            if (socketModel.tag != currentSocketTag)
                return
            Constants.userBean?.let {

                // 已有登录信息时，token生成之后自动登录
                val lastLoginUsername =
                    MMKV.defaultMMKV().getString("last_login_username", null)
                // runBlocking blocks this callback thread until the login call returns; userBean
                // is read again inside, and a null there ends the block without a login.
                runBlocking {
                    val userBean = Constants.userBean ?: return@runBlocking
                    Api.accountLogin(
                        lastLoginUsername ?: userBean.username, userBean.getPassword(),
                        Constants.deviceId ?: "", Constants.deviceId ?: "", 1, 1,
                        0, "",
                        0,
                        mainAgentId,
                        openIdName,
                    )
                }
            } ?: kotlin.run {
                // Without a stored user the app is told the connection is ready instead of logging
                // in.
                EventBusHelper.post(SocketConnectionEvent())
            }
        }
    }

    /**
     * 判断与网络是否断开
     */
    fun isConnect(): Boolean {
        // Uses the isConnected flag set by the connect callbacks, not the TaskCenter's own state
        // that isHasConnectedSocket asks.
        if (socketList.size == 0 || currentSocketTag == null) {
            return false
        } else {
            val socketModel = socketList.firstOrNull {
                it.tag == currentSocketTag
            }
            return socketModel != null && socketModel.isConnected
        }
    }

    private val sendGson by lazy {
        GsonBuilder()
            .disableHtmlEscaping()
            .create()
    }


    /*
        当前连接
     */
    fun <T> send(params: BaseBean<T>) {
        // Everything runs on a new thread, so callers never block and get no result; problems show
        // up only as NoNetWorkEvent or not at all.
        Thread {
            val networkConnected = NetworkUtils.isNetworkConnected(App.instance)
            if (!networkConnected) {
                EventBusHelper.post(NoNetWorkEvent())
                return@Thread
            }
            // Recorded before the socket checks, so a request that cannot go out now is resent
            // after the next successful login.
            if (params.tag != "get_account" && params.tag != "account_login" && params.tag != "account_register") {
                // 某些发送方法不需要存lastSendBean
                lastSendBean = params
            }
            // With no current socket, for example before any token exchange has finished, the
            // message is dropped without an event.
            val socketModel = socketList.firstOrNull {
                it.tag == currentSocketTag
            } ?: return@Thread
            // A current socket that is not connected gets a 5-second check instead of a send.
            if (!socketModel.isConnected) {
                checkSocketTimer()
                return@Thread
            }
            val socket = socketModel.socket
            val sendJson = sendGson.toJson(params)
            if (params.tag == "account_login" || params.tag == "account_register") {
                // 登录和注册请求走beforeLogin
                socket.beforeLogin(sendJson)
            } else {
                // 正常消息
                socket.send(sendJson)
            }
        }.start()

    }


    /**
     * 网络连接是否在    5s后  还没完全连接 就返回无网络连接提示
     */
    private fun checkSocketTimer() {
        // Each call starts its own Timer, so several failed sends give several checks and possibly
        // several events.
        Timer().schedule(timerTask {
            if (!isConnect()) {
                EventBusHelper.post(NoNetWorkEvent())
            }
        }, 5000)
    }

    /**
     * 后台的时候重置所有socket，
     * 前台时候重置所有socket后重新init
     */
    @Synchronized
    fun resetSocket() {
        // In the background sockets are disconnected but their models stay in socketList until
        // startSocket or testModeRestart clears it.
        if (!AppUtil.isAppForeground()) {
            socketList.forEach {
                it.keyBean = null
                it.token = null
                it.socket.removeCallback()
                it.socket.disconnect()
            }
            LogUtil.addLog("尝试重启所有socket", "app 不在前台")
            return
        } else {
            socketList.forEach {
                it.keyBean = null
                it.token = null
                it.socket.removeCallback()
                it.socket.disconnect()
            }
            // init re-reads the saved address and refetches the config, and when it finds an
            // address its startSocket clears the old list and opens new sockets.
            init()
        }
    }

    /**
     * Returns null for an unknown tag or for a socket whose handshake has not completed or has
     * been reset.
     */
    fun getKeyBean(tag: String): KeyBean? {
        val socketModel = socketList.firstOrNull {
            it.tag == tag
        }
        return socketModel?.keyBean
    }

    /*
        当前TaskCenter处于连接中，则返回true，否则返回false
     */
    fun isHasConnectedSocket(): Boolean {
        // Asks each TaskCenter directly rather than the model flag, so it reflects the socket's
        // own state rather than what the callbacks recorded.
        val socketModel = socketList.firstOrNull {
            it.socket.isConnected()
        }
        return socketModel != null
    }

    /**
     * 当前中断或者不存在
     */
    fun checkCanUseSocket() {
        val currentSocket = socketList.firstOrNull {
            it.tag == currentSocketTag
        }
        // Falls back to any connected socket by changing only the current tag, without the login
        // that switchNextSocket sends; with none connected, the whole pool is reset.
        if (currentSocket == null || !currentSocket.isConnected) {
            val socketModel = socketList.firstOrNull {
                it.isConnected
            }
            if (socketModel == null) {
                // 重启socket
                resetSocket()
            } else {
                // 切换当前socket
                currentSocketTag = socketModel.tag
            }
        }
    }

    /**
     *  当模式发生切换的时候要重启所有socket
     */
    fun testModeRestart() {
        // A value of 0 is logged as leaving test mode and any other value as entering it; init
        // reads the mode again and applies it.
        val userTestMode = MMKV.defaultMMKV().getInt("user_test_mode", 0)
        if (userTestMode == 0) {
            LogUtil.addLog("退出测试模式，断开当前所有socket连接", "")
        } else {
            LogUtil.addLog("进入测试模式，断开当前所有socket连接", "")
        }
        socketList.forEach {
            it.keyBean = null
            it.token = null
            it.socket.removeCallback()
            it.socket.disconnect()
        }
        socketList.clear()
        // Clearing the list and tag before init lets the next handshake choose a new current
        // socket.
        currentSocketTag = null
        init()

    }

    /**
     * Per-socket state shared by the callbacks and send: keyBean and token are set during the
     * token exchange and cleared on disconnect or reset, and isConnected is set by the connect
     * callbacks. As a data class, its equality and hashCode include the mutable fields.
     */
    data class SocketModel(
        val tag: String,
        val socket: TaskCenter,
        var keyBean: KeyBean? = null, // 不空 代表已经生成了token
        var token: Int? = null,
        var isConnected: Boolean // 表示是否处于连接成功状态
    )
}
