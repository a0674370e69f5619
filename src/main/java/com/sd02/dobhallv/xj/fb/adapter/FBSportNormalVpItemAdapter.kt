/*
 * Builds the pages of a football odds pager. For each FBPagerBean page, each play group (mgBean)
 * gets a title view in llPlayTop and a column of odd cells in llOddParent, taken from that group's
 * first market. Every bind rebuilds both containers from scratch, so a payload bind and a full
 * bind produce the same views. Each cell's odd goes through observerOl, which compares it with the
 * shared Constants.opBeanArrayMap cache to flash a rise or fall and then stores it. Selection
 * style is read from the shared Constants.FBMSERIESLIST, and a tap posts the pick to
 * HomeSportEvent.onFBSeriesBetEvent.
 */
package com.sd02.dobhallv.xj.fb.adapter

import android.content.Context
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner

import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.fb.data.FBBetMatchInfoBean
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean
import com.sd02.dobhallv.xj.fb.data.FBPagerBean

import java.util.ArrayList

/**
 * 足球玩法规则展示
 */
class FBSportNormalVpItemAdapter : BaseQuickAdapter<FBPagerBean, BaseViewHolder> {
    /**
     * Set once at construction and used only in bindPager() to inflate option rows, title views
     * and odd cells.
     */
    private val mOwner: LifecycleOwner
    private val mContext: Context
    private val mInflater: LayoutInflater

    var menuType: Int

    constructor(layoutResId: Int, mOwner: LifecycleOwner, context: Context, menuType: Int) : super(
        layoutResId
    ) {
        this.mOwner = mOwner
        this.mContext = context
        this.mInflater = LayoutInflater.from(context)
        this.menuType = menuType

    }

    constructor(
        layoutResId: Int,
        data: ArrayList<FBPagerBean>,
        mOwner: LifecycleOwner,
        context: Context,
        menuType: Int
    ) : super(layoutResId, data) {
        this.mOwner = mOwner
        this.mContext = context
        this.mInflater = LayoutInflater.from(context)
        this.menuType = menuType

    }

    /**
     * Partial refresh: when the adapter is notified with a payload, the page is rebuilt through
     * the same bindPager path as a full bind.
     */
    override fun convert(
        holder: BaseViewHolder,
        item: FBPagerBean,
        payloads: List<Any>
    ) {
        super.convert(holder, item, payloads)
        if(ListUtil.isNotEmpty(payloads)){
            bindPager(holder, item)
        }
    }

    /**
     * Full bind with no payload; it also rebuilds the whole page.
     */
    override fun convert(
        baseViewHolder: BaseViewHolder,
        fbPagerBean: FBPagerBean,
    ) {
        bindPager(baseViewHolder, fbPagerBean)
    }

    /**
     * For each play group it adds exactly one title to llPlayTop and exactly one column to
     * llOddParent, in the same order, so title x and column x belong to the same group.
     */
    private fun bindPager(
        baseViewHolder: BaseViewHolder,
        item: FBPagerBean
    ) {
        val llPlayTop = baseViewHolder.getView<LinearLayout>(R.id.llPlayTop)
        val llOddParent = baseViewHolder.getView<LinearLayout>(R.id.llOddParent)
        // Both containers are cleared first because a recycled holder still holds the previous
        // page's views, and without this titles and columns would pile up on each rebind.
        llOddParent.removeAllViews()
        //清理滚动的视图
        llPlayTop.removeAllViews()
        val mgBeanList = item.mgBeanList
        val mgBeanListSize = mgBeanList.size
        for (x in 0 until mgBeanListSize) {
            val mgBean = item.mgBeanList[x]

            val view = mInflater.inflate(R.layout.item_fb_odd_title, llPlayTop, false)
            val tvTitle = view.findViewById<TextView>(com.sd02.ydgjv.R.id.tvTitle)
            tvTitle.text = mgBean.nm
            llPlayTop.addView(view)
            val viewGroup = mInflater.inflate(R.layout.item_fb_sport_ll_parent, llOddParent, false) as ViewGroup
            // Only the first market of each mgBean is shown; a group without markets shows an empty
            // column.
            val mksBean = mgBean.mks.firstOrNull()
            if (mksBean == null) {
                llOddParent.addView(viewGroup)
                continue
            }
            val opBeanSize = mksBean.op.size
            for (a in 0 until opBeanSize) {
                val newOpBean = mksBean.op[a]
                //排除X虚拟角色
                if (newOpBean.nm != "和") {
                    // A cell is added only while the column holds zero or one child, so starting
                    // from an empty column it stops at two cells. With the options home, 和 and
                    // away, 和 is skipped by the name check and home and away each get a cell.
                    if (viewGroup.childCount <= 1) {
                        val rootView = mInflater.inflate(R.layout.item_fb_sport_odd_ll, viewGroup, false)
                        val tvAllHandicapFirstTop: TextView =
                            rootView.findViewById<TextView>(R.id.tvAllHandicapFirstTop)
                        val flHomeWinOdds = rootView.findViewById<ConstraintLayout>(R.id.flHomeWinOdds)
                        val tvAllHandicapFirstBottom =
                            rootView.findViewById<TextView>(R.id.tvAllHandicapFirstBottom)
                        val ivAllHandicapFirstState =
                            rootView.findViewById<LottieAnimationView>(R.id.ivAllHandicapFirstState)
                        val ivAllHandicapTopLock = rootView.findViewById<ImageView>(R.id.ivAllHandicapTopLock)
                        // 让球区域
                        //首行名称顶部
                        newOpBean.id = mksBean.id
                        tvAllHandicapFirstTop.text = newOpBean.nm
                        // The shown value is the decimal odd minus one, formatted by getRoundTwo;
                        // for example, od 1.95 becomes 0.95 before formatting.
                        tvAllHandicapFirstBottom.text = StringUtils.getRoundTwo(newOpBean.od - 1)
                        // Runs on every bind so the cache always holds the last shown odd for the
                        // next comparison.
                        observerOl(
                            tvAllHandicapFirstTop,
                            tvAllHandicapFirstBottom,
                            tvAllHandicapFirstTop,
                            newOpBean,
                            ivAllHandicapFirstState
                        )
                        // This listener restyles the cell from FBMSERIESLIST: a cell whose match,
                        // market and type are currently in the list is drawn unselected, and any
                        // other cell is drawn selected. It then hands the pick to the page, which
                        // toggles it in FBMSERIESLIST by its market id, as the list's cells do.
                        flHomeWinOdds.setOnClickListener(object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                // 切换当前赔率的选中样式
                                val isSelected = Constants.FBMSERIESLIST.values.any {
                                    it != null && it.matchId == item.recordId && it.marketId == mksBean.id && it.type == newOpBean.ty
                                }
                                if (isSelected) {
                                    flHomeWinOdds.background = ResUtil.getDrawable(R.drawable.shape_ededed_stroke_r5)
                                    tvAllHandicapFirstTop.setTextColor(ResUtil.getColor(R.color.color_888888))
                                    tvAllHandicapFirstBottom.setTextColor(ResUtil.getColor(R.color.color_202020))
                                } else {
                                    flHomeWinOdds.background = ResUtil.getDrawable(R.drawable.shape_ae8d45_r5)
                                    tvAllHandicapFirstTop.setTextColor(ResUtil.getColor(R.color.white))
                                    tvAllHandicapFirstBottom.setTextColor(ResUtil.getColor(R.color.white))
                                }
                                HomeSportEvent.onFBSeriesBetEvent.value = FBBetMatchInfoBean().apply {
                                    marketId = mksBean.id
                                    matchId = item.recordId
                                    type = newOpBean.ty
                                    typeName = mgBean.nm
                                    name = newOpBean.nm
                                    opId = mksBean.id
                                }
                            }
                        })
                        /**
                         * 判断是否被选中
                         */
                        //添加每行子View

                        val allMatchSelected = Constants.FBMSERIESLIST.isNullOrEmpty()

                        // With no stored picks, every cell is drawn unselected below. Otherwise
                        // only entries for this match and market restyle the cell: one with this
                        // option's type selects it, and one with another type unselects it. If
                        // several entries match, the last one iterated decides, and a cell with no
                        // such entry keeps the layout's own background.
                        if (!allMatchSelected) {
                            for (value in Constants.FBMSERIESLIST.values) {
                                if (value!!.matchId == item.recordId && value.marketId == mksBean.id) {
                                    if (value.type == newOpBean.ty) {
                                        flHomeWinOdds.background = ResUtil.getDrawable(R.drawable.shape_ae8d45_r5)
                                        tvAllHandicapFirstTop.setTextColor(ResUtil.getColor(R.color.white))
                                        tvAllHandicapFirstBottom.setTextColor(ResUtil.getColor(R.color.white))
                                    } else {
                                        flHomeWinOdds.background = ResUtil.getDrawable(R.drawable.shape_ededed_stroke_r5)
                                        tvAllHandicapFirstTop.setTextColor(ResUtil.getColor(R.color.color_888888))
                                        tvAllHandicapFirstBottom.setTextColor(ResUtil.getColor(R.color.color_202020))
                                    }
                                }
                            }
                        }
                        if (allMatchSelected) {
                            flHomeWinOdds.background = ResUtil.getDrawable(R.drawable.shape_ededed_stroke_r5)
                            tvAllHandicapFirstTop.setTextColor(ResUtil.getColor(R.color.color_888888))
                            tvAllHandicapFirstBottom.setTextColor(ResUtil.getColor(R.color.color_202020))
                        }

                        viewGroup.addView(rootView)
                    }

                }
            }
            // The column is added even when every option was skipped, which keeps the columns in
            // step with the titles added above.
            llOddParent.addView(viewGroup)
        }
    }

    /**
     * 使用可变尺寸的数组映射
     * 与缓存的赔率比较并显示涨跌动画，然后更新缓存
     */
    private fun observerOl(
        tvLeft: TextView,
        tvHomeWinOdds: TextView,
        tvTitle: TextView?,
        newOpBean: OpBean,
        imageView: LottieAnimationView
    ) {
        // A first sighting has no cached entry under this key, so nothing is animated and the odd
        // is only stored at the end.
        if (Constants.opBeanArrayMap?.get(newOpBean.id.toString() + newOpBean.ty) != null) {

            // A cached odd higher than the new one means the odd fell, shown with green text and
            // the down arrow. For example, cached 2.10 and new 1.95 show 0.95 in green. Equal odds
            // match neither branch and leave the cell as bound.
            if ((Constants.opBeanArrayMap?.get(newOpBean.id.toString() + newOpBean.ty)?.od
                    ?: 0.0) > newOpBean.od
            ) {
                tvHomeWinOdds.text = StringUtils.getRoundTwo(newOpBean.od - 1)
                tvTitle?.setText(newOpBean.nm)
                tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_57B557))
                imageView.setAnimation("ty_tri_down.json")
                imageView.playAnimation()
                imageView.visibility = View.VISIBLE
                // After 3000 ms the text returns to the normal 202020 colour and the arrow is
                // hidden.
                tvHomeWinOdds.postDelayed({
                    tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_202020))
                    imageView.visibility = View.GONE
                },
                    //延迟三秒
                    3000)
            } else if ((Constants.opBeanArrayMap?.get(newOpBean.id.toString() + newOpBean.ty)?.od
                    ?: 0.0) < newOpBean.od
            ) {
                // The odd rose, shown with red text and the up arrow; it is reverted the same way
                // after 3000 ms.
                tvHomeWinOdds.text = StringUtils.getRoundTwo(newOpBean.od - 1)
                tvTitle?.setText(newOpBean.nm)
                tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_CC3333))

                imageView.setAnimation("ty_tri_up.json")
                imageView.playAnimation()
                imageView.visibility = View.VISIBLE
                tvHomeWinOdds.postDelayed({
                    tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_202020))
                    imageView.visibility = View.GONE
                },
                    //延迟三秒
                    3000)
            }
        }
        // The cache is created on first use. Each call then replaces the entry under the same key,
        // so the next bind compares against this odd.
        if (Constants.opBeanArrayMap == null) {
            Constants.opBeanArrayMap =
                ArrayMap<String, OpBean>()
        }

        Constants.opBeanArrayMap!!.put(newOpBean.id.toString() + newOpBean.ty, newOpBean)
    }

}
