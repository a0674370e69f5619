package com.sd02.dobhallv.config

import android.util.ArrayMap
import com.sd02.dobhallv.models.UserBean
import com.sd02.dobhallv.models.UserInfoBean
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean
import com.sd02.dobhallv.xj.pm.data.SportOlBean

/** App-wide state shared between screens while the app runs. */
object Constants {

    /** "a_" + the device id, set by the splash screen. */
    var deviceId: String? = null

    /** The logged-in account; null while nobody is logged in. */
    var userBean: UserBean? = null

    /** The logged-in account's profile. */
    var curUserInfo: UserInfoBean? = null

    /** True while a newer game data version is being downloaded. */
    var updateGameData = false

    /** Agent id found on the clipboard. */
    var clipAgentId: String? = null

    /** Content of the asset open.txt. */
    var openTextAgentId: String? = null

    // Category ids of the game types, taken from the type table by ctype; -1 until known.
    var tyCid = -1
    var rmqpCid = -1
    var rmbyCid = -1
    var rmdzCid = -1
    var rmzrCid = -1
    var rmcpCid = -1
    var pmCid = -1
    var buptCid = -1
    var qpptCid = -1
    var zrsxCid = -1
    var cpptCid = -1
    var dzptCid = -1
    var cpqbCid = -1
    var zrqbCid = -1
    var djCid = -1
    var fmCid = -1

    // FB sports page
    /** The odds last shown per option, keyed market id + option type, to show a rise or a fall. */
    var opBeanArrayMap: ArrayMap<String, FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean>? = null

    /** The market page shown per match row. */
    var fbPagerPosMap: MutableMap<Int, Int>? = null

    /** The parlay picks, keyed by market id. */
    val FBMSERIESLIST = ArrayMap<String, FBBetMatchInfoBean>()

    // PM sports page
    /** The odds last shown per option, keyed by its oid, to show a rise or a fall. */
    var olBeanArrayMap: ArrayMap<String?, SportOlBean>? = null

    /** The market page shown per match row, keyed by match id. */
    val pmPagerPosMap: MutableMap<String?, Int> = HashMap()

    /** The parlay picks, keyed by option id (oid). */
    val MSERIESLIST = ArrayMap<String?, SportOlBean>()

    /** Where the PM team and league logos are (imgDomain of the platform login). */
    var IMAGE_SPORT_URL_PM = ""
}
