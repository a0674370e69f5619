/*
 * Base activity giving subclasses three helpers: a font size that fits text on one line, a JSON
 * cache, and a short centred tip overlay. The cache stores values in the MMKV instance with ID
 * "data_cache", and both reading and writing go through SocketHelper.gson. showTips inflates a
 * single tip view the first time it is needed and reuses it afterwards. It adds the view over the
 * content root, animates it in, and after two seconds fades it out and detaches it through
 * removeTips.
 */
package com.sd02.dobhallv.base

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.graphics.Color
import android.graphics.Paint
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import com.aries.ui.view.radius.RadiusTextView
import com.google.gson.reflect.TypeToken
import com.sd02.common.app.App
import com.sd02.common.base.SimpleActivity
import com.sd02.common.extension.setGone
import com.sd02.dobhallv.R
import com.sd02.dobhallv.net.SocketHelper
import com.tencent.mmkv.MMKV
import java.io.StringReader

abstract class MyBaseActivity : SimpleActivity() {

    private var tipsView: View? = null
    private var tvCenterTips: RadiusTextView? = null

    /**
     * 当文字超出最大宽度时，递归减小字体直到能在一行显示
     *
     * @param text     输入的文字
     * @param textSize 默认字体大小（单位：px）
     * @param maxWidth 最大允许宽度（单位：px）
     * @return 调整后的适合字体大小（单位：px）
     */
    fun getSingleLineTextSize(text: String, textSize: Float, maxWidth: Int): Float {
        // A new Paint with only textSize set does the measuring. The size drops 1px per recursive
        // call: text 120px wide at 40px with maxWidth 100 tries 39, 38 and so on until it fits, so
        // recursion depth equals pixels removed.
        val paint = Paint()
        paint.textSize = textSize
        return if (paint.measureText(text) > maxWidth) {
            getSingleLineTextSize(text, textSize - 1, maxWidth)
        } else {
            textSize
        }
    }

    /**
     * Reified T lets TypeToken capture the full generic type at the call site, such as a List of
     * some class. Returns null when nothing is stored under the tag.
     */
    inline fun <reified T> getLocalData(tag: String): T? {
        val jsonString = MMKV.mmkvWithID("data_cache").getString(tag, null) ?: return null
        val reader = StringReader(jsonString)
        return SocketHelper.gson.fromJson(reader, object : TypeToken<T>() {}.type)
    }

    /**
     * Uses the same Gson and MMKV ID as getLocalData, so values read back with the matching type,
     * and it overwrites any earlier value stored under the tag.
     */
    fun <T> saveData(tag: String, data: T) {
        val jsonString = SocketHelper.gson.toJson(data)
        MMKV.mmkvWithID("data_cache").putString(tag, jsonString)
    }

    fun showTips(tips: String, @DrawableRes icon: Int = R.mipmap.ic_tips) {
        // Skips work while the activity is finishing.
        if (isFinishing)
            return
        if (tipsView == null) {
            tipsView = layoutInflater.inflate(R.layout.view_tips, null, false)
            tvCenterTips = tipsView?.findViewById(com.sd02.ydgjv.R.id.tvTips)
        }
        val rootView = findViewById<ViewGroup>(android.R.id.content)
        rootView?.run {
            // A tip is shown only when the view is not already attached. A call made while a tip
            // is visible is dropped, not queued, and keeps the earlier text.
            if (indexOfChild(tipsView!!) == -1) {
                removeView(tipsView)
                addView(tipsView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
                tvCenterTips?.setCompoundDrawablesWithIntrinsicBounds(0, 0, icon, 0)
                tvCenterTips?.text = tips
                // Alpha is zeroed before the animation starts so the first frame is not drawn
                // fully opaque.
                tvCenterTips?.alpha = 0f
                tvCenterTips?.setGone(true)
                val scaleXAnimator: ObjectAnimator = ObjectAnimator.ofFloat(tvCenterTips, "scaleX", 0f, 1.0f)
                val scaleYAnimator: ObjectAnimator = ObjectAnimator.ofFloat(tvCenterTips, "scaleY", 0f, 1.0f)
                val fadeInAnimator: ObjectAnimator = ObjectAnimator.ofFloat(tvCenterTips, "alpha", 0f, 1f)
                val showAnimatorSet = AnimatorSet()
                showAnimatorSet.duration = 150
                // Scale from 0 to 1 and fade-in run together over 150 ms.
                showAnimatorSet.play(scaleXAnimator).with(scaleYAnimator).with(fadeInAnimator)
                showAnimatorSet.start()

                // 2 秒后淡出，动画结束后移除提示
                App.post(2000) {
                    val fadeOutAnimator: ObjectAnimator = ObjectAnimator.ofFloat(tvCenterTips, "alpha", 1f, 0f)
                    val hideAnimatorSet = AnimatorSet()
                    hideAnimatorSet.duration = 150
                    hideAnimatorSet.play(fadeOutAnimator)
                    hideAnimatorSet.start()
                    // The 150 ms delay matches the fade-out duration, so the view is detached only
                    // after it has turned transparent.
                    App.post(150) {
                        this@MyBaseActivity.removeTips()
                    }
                }
            }
        }
    }

    /**
     * Does nothing when the tip was never inflated or is already detached, so it can be called at
     * any time.
     */
    fun removeTips() {
        if (null != tipsView) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            rootView?.run {
                if (indexOfChild(tipsView) != -1)
                    removeView(tipsView)
            }
        }
    }

    override fun initImmersionBar() {
        this.immersionBar?.statusBarDarkFont(true)?.statusBarColorInt(Color.BLACK)?.fitsSystemWindows(true)?.init()
    }
}
