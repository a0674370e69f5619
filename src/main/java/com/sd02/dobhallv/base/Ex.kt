/*
 * Collects app-wide helpers: bank name lookup tables that return an icon, a card background image
 * or a color; WebView setup; resolution of an agent id through a chain of sources; list chunking;
 * mapping of server game entries to GameData; service URLs built from cached CMS settings; private
 * file read and write; and ImageView loading through Glide with host failover. Most helpers read
 * state from the default MMKV store, Constants, SocketHelper and BuildConfig rather than from
 * parameters. Their results therefore depend on what other code has stored there first.
 */
package com.sd02.dobhallv.base

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.sd02.common.app.App
import com.sd02.common.extension.applyErrorImage
import com.sd02.common.extension.applyLoadingImage
import com.sd02.common.extension.applyTransform
import com.sd02.common.extension.safeGet
import com.sd02.common.glide.GlideApp
import com.sd02.common.util.FileUtils
import com.sd02.common.util.InputUtils
import com.sd02.common.util.SysUtils
import com.sd02.dobhallv.BuildConfig
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.models.CmsInfoBean
import com.sd02.dobhallv.models.GameData
import com.sd02.dobhallv.models.GamesconctrlGamesinfoNewItem
import com.sd02.dobhallv.net.HttpUtil
import com.sd02.dobhallv.net.SocketHelper
import com.sd02.dobhallv.utils.LogUtil
import com.tencent.mmkv.MMKV
import com.tencent.smtt.sdk.WebSettings
import com.tencent.smtt.sdk.WebView
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import org.json.JSONObject

/**
 * Matches the exact bank name, with no trimming or partial matching. A null or unlisted name falls
 * back to the same resource as the first entry. Two different names share the pfyh icon. When
 * adding a bank, also add it to findBankBackgroundColor and findBankBg, since each table has its
 * own branches.
 */
fun findBankIcon(bankName: String?): Int {
    return when (bankName) {
        "鞍山市商业银行" -> R.mipmap.asssyyh
        "商丘市商业银行" -> R.mipmap.sqssyyh
        "葫芦岛银行" -> R.mipmap.hldyh
        "深圳发展银行" -> R.mipmap.szfzyh
        "绵阳市商业银行" -> R.mipmap.myssyyh
        "南充市商业银行" -> R.mipmap.ncssyyh
        "鄂尔多斯银行" -> R.mipmap.eedsyh
        "农村信用社" -> R.mipmap.ncxys
        "广东发兴银行" -> R.mipmap.gdfxyh
        "内蒙古银行" -> R.mipmap.nmgyh
        "开封市商业银行" -> R.mipmap.kfssyyh
        "哈尔滨银行" -> R.mipmap.hebyh
        "福建海峡银行" -> R.mipmap.fjhxyh
        "太仓农商行" -> R.mipmap.tcnsh
        "中国邮政储蓄银行" -> R.mipmap.zgyzcxyh
        "天津农商行" -> R.mipmap.tjnsh
        "北京农村商业银行" -> R.mipmap.bjncsyyh
        "上海浦东发展银行" -> R.mipmap.pfyh
        "上海银行" -> R.mipmap.shyh
        "东莞银行" -> R.mipmap.dwyh
        "东亚银行" -> R.mipmap.dyyh
        "交通银行" -> R.mipmap.jtyh
        "中信银行" -> R.mipmap.zxyh
        "中国银行" -> R.mipmap.zgyh
        "中德银行" -> R.mipmap.zdyh
        "企业银行" -> R.mipmap.qyyh
        "兴业银行" -> R.mipmap.xyyh
        "兰州银行" -> R.mipmap.lanzhouyh
        "北京银行" -> R.mipmap.bjyh
        "南京银行" -> R.mipmap.njyh
        "华夏银行" -> R.mipmap.hxyh
        "友利银行" -> R.mipmap.ylyh
        "南昌银行" -> R.mipmap.ncyh
        "台州银行" -> R.mipmap.tzyh
        "厦门国际银行" -> R.mipmap.xmgjyh
        "吉林银行" -> R.mipmap.jlyh
        "厦门银行" -> R.mipmap.xmyh
        "天津银行" -> R.mipmap.tjyh
        "大连银行" -> R.mipmap.dlyh
        "宁夏银行" -> R.mipmap.nxyh
        "宁波银行" -> R.mipmap.nbyh
        "富滇银行" -> R.mipmap.fdyh
        "广发银行" -> R.mipmap.gfyh
        "平安银行" -> R.mipmap.payh
        "广州银行" -> R.mipmap.guangzhouyh
        "徽商银行" -> R.mipmap.hsyh
        "恒丰银行" -> R.mipmap.hfyh
        "招商银行" -> R.mipmap.zhaoshangyh
        "成都银行" -> R.mipmap.cdyh
        "昆仑银行" -> R.mipmap.klyh
        "日照银行" -> R.mipmap.rzyh
        "杭州银行" -> R.mipmap.hzyh
        "枣庄银行" -> R.mipmap.zaozhuangyh
        "柳州银行" -> R.mipmap.liuzhouyh
        "汉口银行" -> R.mipmap.hkyh
        "河北银行" -> R.mipmap.hebeiyh
        "沧州银行" -> R.mipmap.cangzhouyh
        "泉州银行" -> R.mipmap.qzyh
        "浙商银行" -> R.mipmap.zheshangyh
        "浦发银行" -> R.mipmap.pfyh
        "济宁银行" -> R.mipmap.jnyh
        "江苏银行" -> R.mipmap.jsyh
        "湖北农信" -> R.mipmap.hbnx
        "湖北银行" -> R.mipmap.hubeiyh
        "温州银行" -> R.mipmap.wzyh
        "湖州银行" -> R.mipmap.huzhouyh
        "渤海银行" -> R.mipmap.bhyh
        "洛阳银行" -> R.mipmap.lyyh
        "潍坊银行" -> R.mipmap.wfyh
        "烟台银行" -> R.mipmap.ytyh
        "深圳农商行" -> R.mipmap.sznsh
        "绍兴银行" -> R.mipmap.sxyh
        "苏州银行" -> R.mipmap.szyh
        "营口银行" -> R.mipmap.ykyh
        "广西北部湾银行" -> R.mipmap.gxbbwyh
        "西安银行" -> R.mipmap.xayh
        "泰安市商业银行" -> R.mipmap.tassyyh
        "贵州银行" -> R.mipmap.gzyh
        "赣州银行" -> R.mipmap.ganzhouyh
        "南阳市商业银行" -> R.mipmap.nyssyyh
        "贵阳银行" -> R.mipmap.gyyh
        "山东省农联社" -> R.mipmap.sdsnls
        "邢台银行" -> R.mipmap.xtyh
        "郑州银行" -> R.mipmap.zhengzhouyh
        "鄞州银行" -> R.mipmap.yzyh
        "重庆银行" -> R.mipmap.cqyh
        "锦州银行" -> R.mipmap.jzyh
        "长安银行" -> R.mipmap.cayh
        "长沙银行" -> R.mipmap.csyh
        "威海市商业银行" -> R.mipmap.whssyyh
        "青岛银行" -> R.mipmap.qdyh
        "韩亚银行" -> R.mipmap.hyyh
        "青海银行" -> R.mipmap.qhyh
        "齐商银行" -> R.mipmap.qsyh
        "龙江银行" -> R.mipmap.ljyh
        "中国农业银行" -> R.mipmap.zgnyyh
        "中国光大银行" -> R.mipmap.zggdyh
        "江阴农商银行" -> R.mipmap.jynsyh
        "漯河市商业银行" -> R.mipmap.lhssyyh
        "中国工商银行" -> R.mipmap.zggsyh
        "中国建设银行" -> R.mipmap.zgjsyh
        "中国招商银行" -> R.mipmap.zgzsyh
        "邯郸市商业银行" -> R.mipmap.hdssyyh
        "中国民生银行" -> R.mipmap.zgmsyh
        "晋城市商业银行" -> R.mipmap.jcssyyh
        "江苏长江银行" -> R.mipmap.jscjyh
        else -> R.mipmap.asssyyh
    }
}

/**
 * Picks a #RRGGBB string by exact bank name and converts it only at the end. A typo in a new entry
 * therefore fails only when that bank is looked up. A null or unknown name gets the same color as
 * the first entry.
 */
fun findBankBackgroundColor(bankName: String?): Int {
    val colorString = when (bankName) {
        "鞍山市商业银行" -> "#C41D16"
        "商丘市商业银行" -> "#BC020F"
        "葫芦岛银行" -> "#AC1721"
        "深圳发展银行" -> "#016BA9"
        "绵阳市商业银行" -> "#231560"
        "南充市商业银行" -> "#251A19"
        "鄂尔多斯银行" -> "#AB0D05"
        "农村信用社" -> "#036D34"
        "广东发兴银行" -> "#991C21"
        "内蒙古银行" -> "#AD0914"
        "开封市商业银行" -> "#12315B"
        "哈尔滨银行" -> "#D55217"
        "福建海峡银行" -> "#05447C"
        "太仓农商行" -> "#023F85"
        "中国邮政储蓄银行" -> "#126D37"
        "天津农商行" -> "#B64515"
        "北京农村商业银行" -> "#B90F16"
        "上海浦东发展银行" -> "#034581"
        "上海银行" -> "#B69603"
        "东莞银行" -> "#BA2326"
        "东亚银行" -> "#C51B2A"
        "交通银行" -> "#1C1A75"
        "中信银行" -> "#CD0B0A"
        "中国银行" -> "#B4101D"
        "中德银行" -> "#D39E03"
        "企业银行" -> "#1F6B9C"
        "兴业银行" -> "#013F8B"
        "兰州银行" -> "#024681"
        "北京银行" -> "#CB191F"
        "南京银行" -> "#C01618"
        "华夏银行" -> "#B00719"
        "友利银行" -> "#06679D"
        "南昌银行" -> "#1C857A"
        "台州银行" -> "#389CA8"
        "厦门国际银行" -> "#044A7F"
        "吉林银行" -> "#BB0717"
        "厦门银行" -> "#034D82"
        "天津银行" -> "#044C8E"
        "大连银行" -> "#B91922"
        "宁夏银行" -> "#D5080A"
        "宁波银行" -> "#E2983C"
        "富滇银行" -> "#8E2C36"
        "广发银行" -> "#A5181A"
        "平安银行" -> "#D0440A"
        "广州银行" -> "#AE0711"
        "徽商银行" -> "#B8081E"
        "恒丰银行" -> "#8E723C"
        "招商银行" -> "#BE0613"
        "成都银行" -> "#BE8604"
        "昆仑银行" -> "#AF721E"
        "日照银行" -> "#B5020C"
        "杭州银行" -> "#05519C"
        "枣庄银行" -> "#C26805"
        "柳州银行" -> "#C35110"
        "汉口银行" -> "#0B7E9C"
        "河北银行" -> "#124A6F"
        "沧州银行" -> "#30578C"
        "泉州银行" -> "#033770"
        "浙商银行" -> "#C60611"
        "浦发银行" -> "#034581"
        "济宁银行" -> "#DA8307"
        "江苏银行" -> "#A68B43"
        "湖北农信" -> "#002F70"
        "湖北银行" -> "#A80E33"
        "温州银行" -> "#D18D17"
        "湖州银行" -> "#CD2B2C"
        "渤海银行" -> "#083B7E"
        "洛阳银行" -> "#032387"
        "烟台银行" -> "#499325"
        "深圳农商行" -> "#055782"
        "绍兴银行" -> "#1D1A8D"
        "苏州银行" -> "#719106"
        "营口银行" -> "#034783"
        "广西北部湾银行" -> "#E28105"
        "西安银行" -> "#2F4289"
        "泰安市商业银行" -> "#CC0405"
        "贵州银行" -> "#C41D16"
        "赣州银行" -> "#B81217"
        "南阳市商业银行" -> "#1367AD"
        "贵阳银行" -> "#BE040F"
        "山东省农联社" -> "#B80512"
        "邢台银行" -> "#549121"
        "郑州银行" -> "#CB5B19"
        "鄞州银行" -> "#097D3E"
        "重庆银行" -> "#02863E"
        "锦州银行" -> "#CE0619"
        "长安银行" -> "#C10616"
        "长沙银行" -> "#EC221B"
        "威海市商业银行" -> "#003E7A"
        "青岛银行" -> "#B93036"
        "韩亚银行" -> "#229065"
        "青海银行" -> "#91234C"
        "齐商银行" -> "#A0131B"
        "龙江银行" -> "#D5A314"
        "中国农业银行" -> "#066C52"
        "中国光大银行" -> "#4B0A63"
        "江阴农商银行" -> "#03583B"
        "漯河市商业银行" -> "#A21D1E"
        "中国工商银行" -> "#941506"
        "中国建设银行" -> "#04569C"
        "中国招商银行" -> "#BE0613"
        "邯郸市商业银行" -> "#054087"
        "中国民生银行" -> "#337D53"
        "晋城市商业银行" -> "#9C1E2A"
        "江苏长江银行" -> "#A80E21"
        else -> "#C41D16"
    }
    // Color.parseColor returns an opaque ARGB int for six-digit hex and throws
    // IllegalArgumentException for text it cannot parse.
    return Color.parseColor(colorString)
}

/**
 * Returns the card background drawable for the name, using the same matching and fallback rules as
 * findBankIcon. Resource names are mostly the icon names with a _bg suffix.
 */
fun findBankBg(bankName: String?): Int {
    return when (bankName) {
        "鞍山市商业银行" -> R.mipmap.asssyyh_bg
        "商丘市商业银行" -> R.mipmap.sqssyyh_bg
        "葫芦岛银行" -> R.mipmap.hldyh_bg
        "深圳发展银行" -> R.mipmap.szfzyh_bg
        "绵阳市商业银行" -> R.mipmap.myssyyh_bg
        "南充市商业银行" -> R.mipmap.ncssyyh_bg
        "鄂尔多斯银行" -> R.mipmap.eedsyh_bg
        "农村信用社" -> R.mipmap.ncxys_bg
        "广东发兴银行" -> R.mipmap.gdfxyh_bg
        "内蒙古银行" -> R.mipmap.nmgyh_bg
        "开封市商业银行" -> R.mipmap.kfssyyh_bg
        "哈尔滨银行" -> R.mipmap.hebyh_bg
        "福建海峡银行" -> R.mipmap.fjhxyh_bg
        "太仓农商行" -> R.mipmap.tcnsh_bg
        "中国邮政储蓄银行" -> R.mipmap.zgyzcxyh_bg
        "天津农商行" -> R.mipmap.tjnsh_bg
        "北京农村商业银行" -> R.mipmap.bjncsyyh_bg
        "上海浦东发展银行" -> R.mipmap.pfyh_bg
        "上海银行" -> R.mipmap.shyh_bg
        "东莞银行" -> R.mipmap.dwyh_bg
        "东亚银行" -> R.mipmap.dyyh_bg
        "交通银行" -> R.mipmap.jtyh_bg
        "中信银行" -> R.mipmap.zxyh_bg
        "中国银行" -> R.mipmap.zgyh_bg
        "中德银行" -> R.mipmap.zdyh_bg
        "企业银行" -> R.mipmap.qyyh_bg
        "兴业银行" -> R.mipmap.xyyh_bg
        "兰州银行" -> R.mipmap.lanzhouyh_bg
        "北京银行" -> R.mipmap.bjyh_bg
        "南京银行" -> R.mipmap.njyh_bg
        "华夏银行" -> R.mipmap.hxyh_bg
        "友利银行" -> R.mipmap.ylyh_bg
        "南昌银行" -> R.mipmap.ncyh_bg
        "台州银行" -> R.mipmap.tzyh_bg
        "厦门国际银行" -> R.mipmap.xmgjyh_bg
        "吉林银行" -> R.mipmap.jlyh_bg
        "厦门银行" -> R.mipmap.xmyh_bg
        "天津银行" -> R.mipmap.tjyh_bg
        "大连银行" -> R.mipmap.dlyh_bg
        "宁夏银行" -> R.mipmap.nxyh_bg
        "宁波银行" -> R.mipmap.nbyh_bg
        "富滇银行" -> R.mipmap.fdyh_bg
        "广发银行" -> R.mipmap.gfyh_bg
        "平安银行" -> R.mipmap.payh_bg
        "广州银行" -> R.mipmap.guangzhouyh_bg
        "徽商银行" -> R.mipmap.hsyh_bg
        "恒丰银行" -> R.mipmap.hfyh_bg
        "招商银行" -> R.mipmap.zhaoshangyh_bg
        "成都银行" -> R.mipmap.cdyh_bg
        "昆仑银行" -> R.mipmap.klyh_bg
        "日照银行" -> R.mipmap.rzyh_bg
        "杭州银行" -> R.mipmap.hzyh_bg
        "枣庄银行" -> R.mipmap.zaozhuangyh_bg
        "柳州银行" -> R.mipmap.liuzhouyh_bg
        "汉口银行" -> R.mipmap.hkyh_bg
        "河北银行" -> R.mipmap.hebeiyh_bg
        "沧州银行" -> R.mipmap.cangzhouyh_bg
        "泉州银行" -> R.mipmap.qzyh_bg
        "浙商银行" -> R.mipmap.zheshangyh_bg
        "浦发银行" -> R.mipmap.pfyh_bg
        "济宁银行" -> R.mipmap.jnyh_bg
        "江苏银行" -> R.mipmap.jsyh_bg
        "湖北农信" -> R.mipmap.hbnx_bg
        "湖北银行" -> R.mipmap.hubeiyh_bg
        "温州银行" -> R.mipmap.wzyh_bg
        "湖州银行" -> R.mipmap.huzhouyh_bg
        "渤海银行" -> R.mipmap.bhyh_bg
        "洛阳银行" -> R.mipmap.lyyh_bg
        "潍坊银行" -> R.mipmap.wfyh_bg
        "烟台银行" -> R.mipmap.ytyh_bg
        "深圳农商行" -> R.mipmap.sznsh_bg
        "绍兴银行" -> R.mipmap.sxyh_bg
        "苏州银行" -> R.mipmap.szyh_bg
        "营口银行" -> R.mipmap.ykyh_bg
        "广西北部湾银行" -> R.mipmap.gxbbwyh_bg
        "西安银行" -> R.mipmap.xayh_bg
        "泰安市商业银行" -> R.mipmap.tassyyh_bg
        "贵州银行" -> R.mipmap.gzyh_bg
        "赣州银行" -> R.mipmap.ganzhouyh_bg
        "南阳市商业银行" -> R.mipmap.nyssyyh_bg
        "贵阳银行" -> R.mipmap.gyyh_bg
        "山东省农联社" -> R.mipmap.sdsnls_bg
        "邢台银行" -> R.mipmap.xtyh_bg
        "郑州银行" -> R.mipmap.zhengzhouyh_bg
        "鄞州银行" -> R.mipmap.yzyh_bg
        "重庆银行" -> R.mipmap.cqyh_bg
        "锦州银行" -> R.mipmap.jzyh_bg
        "长安银行" -> R.mipmap.cayh_bg
        "长沙银行" -> R.mipmap.csyh_bg
        "威海市商业银行" -> R.mipmap.whssyyh_bg
        "青岛银行" -> R.mipmap.qdyh_bg
        "韩亚银行" -> R.mipmap.hyyh_bg
        "青海银行" -> R.mipmap.qhyh_bg
        "齐商银行" -> R.mipmap.qsyh_bg
        "龙江银行" -> R.mipmap.ljyh_bg
        "中国农业银行" -> R.mipmap.zgnyyh_bg
        "中国光大银行" -> R.mipmap.zggdyh_bg
        "江阴农商银行" -> R.mipmap.jynsyh_bg
        "漯河市商业银行" -> R.mipmap.lhssyyh_bg
        "中国工商银行" -> R.mipmap.zggsyh_bg
        "中国建设银行" -> R.mipmap.zgjsyh_bg
        "中国招商银行" -> R.mipmap.zhaoshangyh_bg
        "邯郸市商业银行" -> R.mipmap.hdssyyh_bg
        "中国民生银行" -> R.mipmap.zgmsyh_bg
        "晋城市商业银行" -> R.mipmap.jcssyyh_bg
        "江苏长江银行" -> R.mipmap.jscjyh_bg
        else -> R.mipmap.asssyyh_bg
    }
}

/**
 * Prepares the WebView for hosted pages: scripts and DOM storage on, the page scaled to the view
 * width, pinch zoom without on-screen buttons, and normal HTTP caching. Call it before the first
 * load so the page renders with these settings.
 */
fun WebView.initSetting() {
    val webSettings: WebSettings = settings
    webSettings.javaScriptEnabled = true
    webSettings.domStorageEnabled = true
    webSettings.pluginState = WebSettings.PluginState.ON
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH)
    // Wide viewport support honours a page's viewport meta tag, and overview mode zooms out other
    // pages to fit the screen width.
    webSettings.useWideViewPort = true
    webSettings.loadWithOverviewMode = true
    // 设置支持缩放
    webSettings.setSupportZoom(true)
    // Built-in zoom enables pinch gestures; turning off displayZoomControls hides the floating
    // buttons but keeps pinch zoom.
    webSettings.builtInZoomControls = true
    webSettings.displayZoomControls = false
    webSettings.layoutAlgorithm = WebSettings.LayoutAlgorithm.SINGLE_COLUMN
    webSettings.supportMultipleWindows()
    webSettings.cacheMode = WebSettings.LOAD_DEFAULT
    webSettings.allowFileAccess = true
    webSettings.setNeedInitialFocus(true)
    // Lets page scripts call window.open without a user gesture.
    webSettings.javaScriptCanOpenWindowsAutomatically = true
    webSettings.loadsImagesAutomatically = true
    // 兼容模式，仅允许图片等被动混合内容，不加载不安全的脚本
    webSettings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
}

/**
 * Resolves the agent id from the first source that yields one: the id cached under clip_id, the
 * clipboard, the bundled open.txt asset, a network request, and finally getMainAgentId. The first
 * three paths call back on the caller's thread before returning. The network path calls back later
 * on a new background thread, so callers that touch views must switch threads themselves.
 */
fun getAgentId(callback: (String) -> Unit) {
    // A cached id short-circuits every other source, so once it is stored, clipboard contents are
    // ignored until clip_id is removed.
    MMKV.defaultMMKV().getString("clip_id", null)?.apply {
        callback(this)
        return
    }
    val clipboardContent = InputUtils.getClipboardContent(App.instance)
    LogUtil.addLog("登录时时剪切板内容", clipboardContent)
    var clipId: String? = null
    clipboardContent?.let {
        // Clipboard text must have the form AgentId_<id>_<suffix>, where the text ends with
        // getOpenIdName().
        if (it.isNotBlank() && it.startsWith("AgentId_") && it.endsWith(getOpenIdName())) {
            // The id is the text between the first and the last underscore. For example,
            // AgentId_123_abc with suffix abc gives start 8, end 11 and id 123. If the suffix
            // itself holds an underscore, as in AgentId_123_a_b with suffix a_b, the id becomes
            // 123_a.
            val start = it.indexOf("_") + 1
            val end = it.lastIndexOf("_")
            // For example, AgentId_abc has only one underscore, so end is 7, below start 8, and no
            // id is taken.
            if (start != -1 && end != -1 && start < end) {
                clipId = it.subSequence(start, end).toString()
            }
        }
    }
    // A clipboard id is put in Constants and persisted, so later calls return it from the cache.
    if (clipId != null) {
        Constants.clipAgentId = clipId
        MMKV.defaultMMKV().putString("clip_id", clipId)
        callback(clipId.toString())
        return
    }
    val openTxtContent = FileUtils.getAssetFileContent(App.instance, "open.txt")
    var openTxtAgentId: String? = null
    // Unlike the clipboard path, open.txt needs only the AgentId_ prefix and no suffix is checked.
    // An id found here is not written to clip_id, so the asset is read again on each call until
    // another source fills the cache.
    if (openTxtContent.isNotEmpty() && openTxtContent.startsWith("AgentId_")) {
        val start = openTxtContent.indexOf("_") + 1
        val end = openTxtContent.lastIndexOf("_")
        if (start != -1 && end != -1 && start < end) {
            openTxtAgentId = openTxtContent.subSequence(start, end).toString()
        }
    }
    // The whole raw asset text is kept, whether or not an id was parsed from it.
    Constants.openTextAgentId = openTxtContent
    if (openTxtAgentId != null) {
        callback(openTxtAgentId.toString())
        return
    }
    // HttpUtil.sendGet returns its body directly, so the request runs on its own thread to keep
    // blocking network I/O off the main thread.
    Thread {
        val params = HashMap<String, String?>()
        params["AppVer"] = BuildConfig.VERSION_NAME
        params["AppVerId"] = BuildConfig.VERSION_CODE.toString()
        params["Sign"] = "YOUR_SIGN"
        params["DeviceName"] = SysUtils.getDevice()
        // The platform name and the base endpoint can both be overridden through MMKV; otherwise
        // the built-in defaults are used.
        val platformName = MMKV.defaultMMKV().getString("platformName", "ydgj")
        val fingerprint = MMKV.defaultMMKV()
            .getString(
                "fingerprint",
                "https://agent-sign.example/agentsign/get_agent_sign_v2/"
            )
        // The current time in milliseconds is sent as t, so each request has a distinct URL.
        val requestUrl = "${fingerprint}?pid=${platformName}&t=${System.currentTimeMillis()}"
        LogUtil.addLog("fingerprint请求地址", requestUrl)
        val result = HttpUtil.sendGet(requestUrl, null, params)
        LogUtil.addLog("fingerprint请求的返回", result)
        var id: String? = null
        // The body is parsed only if it is non-blank and contains the text agent_id. A missing or
        // blank agent_id falls back to getMainAgentId, so the callback always receives a non-null
        // id.
        if (!(result.isBlank() || !result.contains("agent_id"))) {
            val json = JSONObject(result)
            id = json.optString("agent_id")
            if (id.isNullOrBlank()) {
                id = getMainAgentId()
            }
        } else  {
            id = getMainAgentId()
        }
        // Whichever id is chosen here, fetched or fallback, is stored as clip_id after the
        // callback, so later calls stop at the cache check.
        callback(id)
        MMKV.defaultMMKV().putString("clip_id", id)
    }.start()
}

/**
 * Splits the list into consecutive chunks of groupSize items, with a shorter last chunk when the
 * size is not a multiple. groupCount is a ceiling division: 10 items with groupSize 3 give
 * (10+2)/3 = 4 groups, covering indexes 0-2, 3-5, 6-8 and 9. An empty list gives no groups, and a
 * groupSize of 0 throws ArithmeticException.
 */
fun <T> List<T>.splitList(groupSize: Int): List<List<T>> {
    val size = this.size
    val groupCount = (size + groupSize - 1) / groupSize
    val list = ArrayList<List<T>>(groupCount)
    repeat(groupCount) {
        val from = it * groupSize
        var to = from + groupSize
        // Clamps the end of the last chunk to the list size so subList stays in range.
        if (to >= size) {
            to = size
        }
        // By the List contract, subList returns views backed by this list rather than copies, so
        // the chunks follow later changes to it.
        list.add(this.subList(from, to))
    }
    return list
}

/**
 * Login state comes only from whether Constants.userBean has been set.
 */
fun isLogin(): Boolean {
    return Constants.userBean != null
}

/**
 * 游戏列表数据
 */
fun initGameDataList(gameInfos: List<GamesconctrlGamesinfoNewItem>?): List<GameData> {
    // Converts each server entry, in order, into a GameData. A null input list gives an empty
    // list.
    val list = ArrayList<GameData>()
    gameInfos?.forEach {
        // Entries whose cid is tyCid or one of the rmqp, rmby, rmdz or rmzr cids use p_icon. The
        // cid equal to BuildConfig.localGameCid uses a_icon. Every other entry uses w_icon when it
        // is non-blank and a_icon otherwise.
        val icon = if (it.cid == Constants.tyCid
            || it.cid == Constants.rmqpCid
            || it.cid == Constants.rmbyCid
            || it.cid == Constants.rmdzCid
            || it.cid == Constants.rmzrCid
        ) {
            it.p_icon
        } else if (it.cid == BuildConfig.localGameCid) {
            it.a_icon
        } else {
            if (it.w_icon?.isNotBlank() == true) it.w_icon else it.a_icon
        }
        // The ninth argument is true for the rmcp, rmqp, rmby, rmzr and rmdz cids. That set holds
        // rmcpCid but not tyCid, so it differs from the set used to choose the icon.
        list.add(
            GameData(
                it.cid, icon, it.gt, it.gtn, it.gc,
                it.is_o, it.screen, it.is_collect,
                it.cid == Constants.rmcpCid
                        || it.cid == Constants.rmqpCid
                        || it.cid == Constants.rmbyCid
                        || it.cid == Constants.rmzrCid
                        || it.cid == Constants.rmdzCid,
                it.star_level
            )
        )
    }
    return list
}

/**
 * Appends the current user's id, as is and without URL encoding, only when user info is present.
 * Otherwise the string is returned unchanged. For example, with user id 42, /pay becomes
 * /pay?thirdUserId=42.
 */
fun String.addThirdUserId(): String {
    var url = this
    Constants.curUserInfo?.let { userInfo ->
        val userId = userInfo.userid
        if (!url.contains("thirdUserId=")) { //没有传递id才设置
            // Any ? in the string is taken as an existing query, so for example /pay?a=1 becomes
            // /pay?a=1&thirdUserId=42.
            if (url.contains("?")) {
                url += "&thirdUserId=$userId"
            } else {
                url += "?thirdUserId=$userId"
            }
        }
    }
    return url
}

/**
 * Resolves the URL in three steps: the field from the CmsInfoBean JSON cached under cms_info, then
 * a separate MMKV key of the same name, then about:blank. A found URL gets thirdUserId appended,
 * while about:blank is returned without it. The four getters below follow the same steps, each
 * with its own field and key.
 */
fun getCmsServiceUrl(): String {
    var url: String? = null
    MMKV.defaultMMKV().getString("cms_info", null)?.apply {
        // The cached JSON is parsed again on every call with the Gson instance from SocketHelper.
        // A null or blank field moves the lookup on to the fallback key.
        url = SocketHelper.gson.fromJson(this, CmsInfoBean::class.java).cms_service_url
    }
    if (url.isNullOrBlank()) {
        url = MMKV.defaultMMKV().getString("cms_service_url", null)
    }
    url?.let {
        return it.addThirdUserId()
    }
    return "about:blank"
}

/**
 * Same lookup as getCmsServiceUrl, reading kf_agent from cms_info and then the kf_agent key.
 */
fun getKfAgentUrl(): String {
    var url: String? = null
    MMKV.defaultMMKV().getString("cms_info", null)?.apply {
        url = SocketHelper.gson.fromJson(this, CmsInfoBean::class.java).kf_agent
    }
    if (url.isNullOrBlank()) {
        url = MMKV.defaultMMKV().getString("kf_agent", null)
    }
    url?.let {
        return it.addThirdUserId()
    }
    return "about:blank"
}

/**
 * Same lookup as getCmsServiceUrl, reading cms_charge_url from cms_info and then the
 * cms_charge_url key.
 */
fun getCmsChargeUrl(): String {
    var url: String? = null
    MMKV.defaultMMKV().getString("cms_info", null)?.apply {
        url = SocketHelper.gson.fromJson(this, CmsInfoBean::class.java).cms_charge_url
    }
    if (url.isNullOrBlank()) {
        url = MMKV.defaultMMKV().getString("cms_charge_url", null)
    }
    url?.let {
        return it.addThirdUserId()
    }
    return "about:blank"
}

/**
 * Same lookup as getCmsServiceUrl, reading payment_service_url from cms_info and then the key of
 * that name.
 */
fun getPaymentServiceUrl(): String {
    var url: String? = null
    MMKV.defaultMMKV().getString("cms_info", null)?.apply {
        url = SocketHelper.gson.fromJson(this, CmsInfoBean::class.java).payment_service_url
    }
    if (url.isNullOrBlank()) {
        url = MMKV.defaultMMKV().getString("payment_service_url", null)
    }
    url?.let {
        return it.addThirdUserId()
    }
    return "about:blank"
}

/**
 * Same lookup as getCmsServiceUrl, reading withdraw_service_url from cms_info and then the key of
 * that name.
 */
fun getWithdrawServiceUrl(): String {
    var url: String? = null
    MMKV.defaultMMKV().getString("cms_info", null)?.apply {
        url = SocketHelper.gson.fromJson(this, CmsInfoBean::class.java).withdraw_service_url
    }
    if (url.isNullOrBlank()) {
        url = MMKV.defaultMMKV().getString("withdraw_service_url", null)
    }
    url?.let {
        return it.addThirdUserId()
    }
    return "about:blank"
}

/**
 * A name stored under test_mode_open_id_name overrides the build-time value; getAgentId uses the
 * result as the required clipboard suffix.
 */
fun getOpenIdName(): String {
    return MMKV.defaultMMKV().getString("test_mode_open_id_name", null) ?: BuildConfig.openIdName
}

/**
 * A stored test-mode value overrides the build-time main agent id; getAgentId falls back to this
 * when no other source gives an id.
 */
fun getMainAgentId(): String {
    return MMKV.defaultMMKV().getString("test_mode_main_agent_id", null) ?: BuildConfig.mainAgentId
}

/*
* 将字节写入文件
* */
fun writeFile(fileName: String, fileContent: String) {
    // Writes the text as UTF-8 into the app's private files directory, and MODE_PRIVATE replaces
    // any existing content rather than appending. Failures are printed and swallowed, so callers
    // get no signal when the write did not happen.
    var outs: FileOutputStream? = null
    try {
        outs = App.instance.openFileOutput(fileName, Context.MODE_PRIVATE)
        outs.write(fileContent.toByteArray())
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        try {
            // Closing in finally releases the file even when write throws. A failed open leaves
            // outs null, so the close is skipped.
            outs?.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

/*
* 读文件
* */
fun readFile(fileName: String): String? {
    // Reads a private app file line by line and appends \n after each line. A file with content
    // therefore always yields a trailing newline, even if it had none. A missing or unreadable
    // file gives null, and an empty file gives an empty string.
    var input: InputStream? = null
    try {
        input = App.instance.openFileInput(fileName)
        val buffReader = BufferedReader(InputStreamReader(input))
        val strBuffer = StringBuilder()
        var line: String? = buffReader.readLine()
        while (line != null) {
            strBuffer.append(line).append("\n")
            line = buffReader.readLine()
        }
        return strBuffer.toString()
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        try {
            input?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
    }
    return null
}

fun ImageView.loadUrl(
    address: String?, roundingRadius: Int? = 0, loadingImage: Int? = 0,
    errorImage: Int? = 0, centerCrop: Boolean? = true, changeDomain: Boolean = true,
    defaultUrl: String? = address
) {
    // A null or blank address skips Glide and sets errorImage directly, passing 0 when errorImage
    // is null.
    if (address.isNullOrBlank()) {
        setImageResource(errorImage ?: 0)
        return
    }
    var imgUrl = address
    // When changeDomain is on and a host list exists, the scheme and host are replaced by the
    // first entry of SocketHelper.gameLogoUrls while the path is kept. URL.path excludes the query
    // string and the host excludes the port, so both are dropped. For example, with hosts [H1,
    // H2], an address on any other host loads from H1 plus its path.
    if (changeDomain && SocketHelper.gameLogoUrls != null) {
        val url = URL(imgUrl)
        val urlPath = url.path
        val urlHost = "${url.protocol}://${url.host}"
        val firstUrl = SocketHelper.gameLogoUrls?.safeGet(0)
        if (firstUrl != null && firstUrl != urlHost) {
            imgUrl = "${firstUrl}${urlPath}"
        }
    }
    // DiskCacheStrategy.ALL stores both the downloaded data and the transformed result, so later
    // loads of the same URL and transform can come from disk.
    GlideApp.with(this).load(imgUrl)
        .applyLoadingImage(loadingImage)
        .applyErrorImage(errorImage)
        .applyTransform(centerCrop, roundingRadius)
        .diskCacheStrategy(DiskCacheStrategy.ALL)
        .listener(object : RequestListener<Drawable> {
            // Returning true marks the failure as handled, so Glide does not show errorImage here;
            // when nothing is left to try, the view is given errorImage itself.
            // Each retry is posted to the main thread so it starts after this callback returns.
            override fun onLoadFailed(
                e: GlideException?, model: Any?,
                target: Target<Drawable>?, isFirstResource: Boolean
            ): Boolean {
                // 加载失败时依次切换到下一个图片域名，全部失败后加载默认地址
                Handler(Looper.getMainLooper()).post {
                    // The host is taken from the URL that failed, so the next host is found by its
                    // position in gameLogoUrls.
                    val url = URL(imgUrl)
                    val urlHost = "${url.protocol}://${url.host}"
                    SocketHelper.gameLogoUrls?.apply {
                        // For example, with hosts [H1, H2, H3], a failure on H1 retries on H2 and
                        // then on H3. At H3, index+1 equals size, so newUrlHost stays H3 and
                        // defaultUrl is loaded next. A failing host that is not in the list goes
                        // straight to defaultUrl.
                        val index = indexOf(urlHost)
                        if (index == -1) {
                            // defaultUrl is retried with defaultUrl set to null, so once that load
                            // fails, every further path ends in errorImage instead of looping.
                            defaultUrl?.apply {
                                loadUrl(
                                    defaultUrl, roundingRadius, loadingImage,
                                    errorImage, centerCrop, false, null
                                )
                            } ?: setImageResource(errorImage ?: 0)
                            return@post
                        }
                        var newUrlHost = urlHost
                        if (index + 1 < size) {
                            newUrlHost = get(index + 1)
                        }
                        // Equal hosts mean no later entry is left to try, so this falls back the
                        // same way as the branch above.
                        if (urlHost == newUrlHost) {
                            defaultUrl?.apply {
                                loadUrl(
                                    defaultUrl, roundingRadius, loadingImage,
                                    errorImage, centerCrop, false, null
                                )
                            } ?: setImageResource(errorImage ?: 0)
                            return@post
                        }
                        // Retries pass changeDomain=false so the chosen host is not rewritten back
                        // to the first one. defaultUrl is passed on, so it is tried after the
                        // last host.
                        loadUrl(
                            newUrlHost + url.path,
                            roundingRadius, loadingImage, errorImage, centerCrop, false, defaultUrl
                        )
                    } ?: setImageResource(errorImage ?: 0)
                }
                return true
            }

            override fun onResourceReady(
                resource: Drawable?,
                model: Any?,
                target: Target<Drawable>?,
                dataSource: DataSource?,
                isFirstResource: Boolean
            ): Boolean {
                // Returning false lets Glide put the drawable into the ImageView as usual.
                return false
            }
        })
        .into(this)
}
