// Stand-in for zhpanvip BannerViewPager (com.zhpan.bannerview, not served by Maven Central).
package com.zhpan.bannerview

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.viewpager2.widget.ViewPager2

/**
 * Pages in a ViewPager2 with a row of slider dots. With looping on, moving past either end wraps
 * round; with auto-play on, it turns a page every [interval] ms while shown.
 */
class BannerViewPager<T>(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    private val pager = ViewPager2(context)
    private val indicator = LinearLayout(context)
    private var adapter: BaseBannerAdapter<T>? = null
    private var autoPlay = false
    private var canLoop = false
    private var normalColor = 0x8FFFFFFF.toInt()
    private var checkedColor = 0xFFFFFFFF.toInt()
    private var normalRadius = 4
    private var checkedRadius = 8
    private val interval = 3000L
    private val turn = Runnable { next() }

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(indicator, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL))
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) = drawIndicator()
        })
    }

    /** The pages' data, null before [create]. */
    val data: List<T>? get() = adapter?.list

    var currentItem: Int
        get() = pager.currentItem
        set(value) = setCurrentItem(value, false)

    fun setAutoPlay(autoPlay: Boolean) = apply { this.autoPlay = autoPlay }

    fun setCanLoop(canLoop: Boolean) = apply { this.canLoop = canLoop }

    /**
     * This stub ignores the radius value and only turns outline clipping on when it is positive,
     * unlike the library, which rounds the banner's corners by that radius.
     */
    fun setRoundCorner(radius: Int) = apply { clipToOutline = radius > 0 }

    /** Gravity of the dots: 0 centre, 2 start, 4 end. */
    fun setIndicatorGravity(gravity: Int) = apply {
        (indicator.layoutParams as LayoutParams).gravity = Gravity.BOTTOM or when (gravity) {
            2 -> Gravity.START
            4 -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
    }

    fun setIndicatorSliderColor(normalColor: Int, checkedColor: Int) = apply {
        this.normalColor = normalColor
        this.checkedColor = checkedColor
    }

    fun setIndicatorSliderRadius(normalRadius: Int, checkedRadius: Int) = apply {
        this.normalRadius = normalRadius
        this.checkedRadius = checkedRadius
    }

    fun setIndicatorVisibility(visibility: Int) = apply { indicator.visibility = visibility }

    fun setAdapter(adapter: BaseBannerAdapter<T>) = apply { this.adapter = adapter }

    /** Shows [list] (null: no pages) from its first page. */
    fun create(list: List<T>?) {
        val adapter = adapter ?: return
        adapter.list = list ?: emptyList()
        pager.adapter = adapter
        adapter.notifyDataSetChanged()
        drawIndicator()
        schedule()
    }

    fun setCurrentItem(item: Int, smoothScroll: Boolean) {
        val size = data?.size ?: 0
        if (size == 0) return
        // With looping on, this stub wraps only the page numbers given here or by auto-play; a
        // swipe still stops at the first and last page, unlike the library, where a looping banner
        // can be swiped round.
        val target = if (canLoop) (item % size + size) % size else item.coerceIn(0, size - 1)
        pager.setCurrentItem(target, smoothScroll)
    }

    private fun next() {
        setCurrentItem(currentItem + 1, true)
        schedule()
    }

    private fun schedule() {
        removeCallbacks(turn)
        if (autoPlay && isAttachedToWindow && (data?.size ?: 0) > 1) postDelayed(turn, interval)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        schedule()
    }

    override fun onDetachedFromWindow() {
        removeCallbacks(turn)
        super.onDetachedFromWindow()
    }

    private fun drawIndicator() {
        val size = data?.size ?: 0
        indicator.removeAllViews()
        for (i in 0 until size) {
            val checked = i == pager.currentItem
            val w = (if (checked) checkedRadius else normalRadius) * 2
            indicator.addView(View(context).apply {
                background = GradientDrawable().apply {
                    setColor(if (checked) checkedColor else normalColor)
                    cornerRadius = normalRadius.toFloat()
                }
            }, LinearLayout.LayoutParams(w, normalRadius * 2).apply { setMargins(normalRadius, 0, normalRadius, normalRadius * 2) })
        }
    }
}
