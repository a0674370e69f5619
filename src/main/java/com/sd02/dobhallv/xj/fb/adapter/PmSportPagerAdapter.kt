/*
 * Binds each page of sport odds into a list row, where up to two markets from the page's hps fill
 * two fixed groups of home and away odds cells. bindPager decides, market by market, whether a
 * cell is open or locked, what title and odds text it shows and what a tap does, depending on the
 * page's menuType. checkOlChange keeps the last outcome seen for each oid in the shared
 * Constants.olBeanArrayMap, so every rebind can flash a rise or a fall against the previous value.
 * A tap either fills match and market fields onto the outcome and posts it as a normal bet
 * (setCheckBg), or flips the cell's look against Constants.MSERIESLIST and posts it as a series
 * pick (setSeriesCheckBg).
 */
package com.sd02.dobhallv.xj.fb.adapter

import android.content.Context
import android.util.ArrayMap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.LifecycleOwner
import com.airbnb.lottie.LottieAnimationView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.common.extension.delayClick
import com.sd02.dobhallv.R
import com.sd02.dobhallv.config.Constants
import com.sd02.dobhallv.xj.HomeSportEvent
import com.sd02.dobhallv.xj.ListUtil
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.UserCache
import com.sd02.dobhallv.xj.pm.data.HlBean
import com.sd02.dobhallv.xj.pm.data.HomeMenuType
import com.sd02.dobhallv.xj.pm.data.HomePmChildPagerBean
import com.sd02.dobhallv.xj.pm.data.HpsBean
import com.sd02.dobhallv.xj.pm.data.SportOlBean

/**
 * Starts with a null data list, so rows appear only once the base adapter is given data. Each
 * row's layout must contain both the first-row ids (tvHomeWinOdds and the others) and the
 * AllHandicap ids used for the second market.
 */
class PmSportPagerAdapter(layoutResId: Int, private var mOwner: LifecycleOwner, context: Context) :
    BaseQuickAdapter<HomePmChildPagerBean, BaseViewHolder>(layoutResId, null) {

    private var mInflater: LayoutInflater = LayoutInflater.from(context)
    private var mContext: Context = context

    /**
     * Partial refresh path. Any non-empty payload makes this rebind the whole page exactly as a
     * full bind does, whatever the payload holds. That is what lets an odds update replay the rise
     * or fall flash without recreating the row.
     */
    override fun convert(holder: BaseViewHolder, item: HomePmChildPagerBean, payloads: List<Any>) {
        super.convert(holder, item, payloads)
        // With an empty payload list, this override does no binding beyond the base call.
        if (ListUtil . isNotEmpty (payloads)){
            bindPager(holder, item)
        }
    }

    /**
     * Full bind. It shares all its logic with the payload path through bindPager, so any change to
     * how a page looks needs to be made only once.
     */
    override fun convert(baseViewHolder: BaseViewHolder, pagerBean: HomePmChildPagerBean) {
        bindPager(baseViewHolder, pagerBean)
    }

    /**
     * Walks hps in order. Index 0 is bound into the first group of views and index 1 into the
     * AllHandicap group. For any later index every view stays null, so the safe calls below change
     * nothing, though checkOlChange still records that market's outcomes. Example: with hps = [a
     * market whose hpn contains "独赢", a handicap market], the first gets fixed "主"/"客" titles and
     * the second gets titles from each outcome's on.
     */
    private fun bindPager(
        baseViewHolder: BaseViewHolder,
        pagerBean: HomePmChildPagerBean
    ) {
        // The views are declared afresh for each market, so nothing found for one index carries
        // over to the next.
        pagerBean?.hps?.forEachIndexed { i, hpsBean ->
            var tvHomeFirstTitle: TextView? = null
            var tvHomeThirdTitle: TextView? = null
            var tvHomeWinOdds: TextView? = null
            var tvAwayWinOdds: TextView? = null
            var flHomeWinOdds: ConstraintLayout? = null
            var flAwayWinOdds: ConstraintLayout? = null
            var tvHomeLock: ImageView? = null
            var ivHomeState: View? = null
            var tvAwayLock: ImageView? = null
            var ivAwayWinOddsState: View? = null
            // Picks the view group by position, so the meaning of a market depends on where it
            // sits in hps, not on its content.
            when (i) {
                0 -> {
                    // The market name goes into the tab label for this position even when the
                    // market later turns out to be locked.
                    baseViewHolder.setText(R.id.tvFirst, hpsBean?.hpn)
                    tvHomeFirstTitle = baseViewHolder.getView(R.id.tvHomeFirstTitle)
                    tvHomeWinOdds = baseViewHolder.getView(R.id.tvHomeWinOdds)
                    tvHomeLock = baseViewHolder.getView(R.id.tvHomeLock)
                    ivHomeState = baseViewHolder.getView(com.sd02.ydgjv.R.id.ivHomeState)
                    flHomeWinOdds = baseViewHolder.getView(R.id.flHomeWinOdds)


                    tvHomeThirdTitle = baseViewHolder.getView(R.id.tvHomeThirdTitle)
                    tvAwayWinOdds = baseViewHolder.getView(R.id.tvAwayWinOdds)
                    tvAwayLock = baseViewHolder.getView(R.id.tvAwayLock)
                    ivAwayWinOddsState = baseViewHolder.getView(R.id.ivAwayWinOddsState)
                    flAwayWinOdds = baseViewHolder.getView(R.id.flAwayWinOdds)
                }
                // Same roles as index 0, bound to the AllHandicap views, so the shared code below
                // can treat both groups alike.
                1 -> {
                    baseViewHolder.setText(R.id.tvSecond, hpsBean?.hpn)
                    tvHomeFirstTitle =
                        baseViewHolder.getView(R.id.tvAllHandicapFirstTop)
                    tvHomeWinOdds =
                        baseViewHolder.getView(R.id.tvAllHandicapFirstBottom)
                    tvHomeLock =
                        baseViewHolder.getView(R.id.clAllHandicapTopLock)
                    ivHomeState =
                        baseViewHolder.getView(R.id.ivAllHandicapFirstState)
                    flHomeWinOdds = baseViewHolder.getView(R.id.clAllHandicapTop)

                    tvHomeThirdTitle =
                        baseViewHolder.getView(R.id.tvAllHandicapSecondTop)
                    tvAwayWinOdds =
                        baseViewHolder.getView(R.id.tvAllHandicapSecondBottom)
                    tvAwayLock =
                        baseViewHolder.getView(R.id.clAllHandicapBottomLock)
                    ivAwayWinOddsState =
                        baseViewHolder.getView(R.id.ivAllHandicapSecondState)
                    flAwayWinOdds =
                        baseViewHolder.getView(R.id.clAllHandicapBottom)
                }
            }

            // The choice rests only on hpn containing the "独赢" text. A null hpn or hpsBean falls
            // through to the general branch.
            val isIndependentWin = (hpsBean?.hpn?.contains("独赢") == true) == true
            // In this branch, sides are matched by ot ("1" for home, "2" for away) and the titles
            // are the fixed "主"/"客". Outcomes whose ot is anything else are skipped.
            if (isIndependentWin) {
                //主
                tvHomeFirstTitle?.text = "主"
                //客
                tvHomeThirdTitle?.text = "客"
                // Only the first hl entry is ever read. Other entries are ignored.
                if (hpsBean?.hl != null && hpsBean?.hl?.isNotEmpty() == true) {
                    val hlBean = hpsBean?.hl?.get(0)
                    val ols = hlBean?.ol

                    // Odds are drawn only when the first hl entry has hs exactly 0 and a non-empty
                    // ol list. Any other value hides both titles and both odds, shows both locks
                    // and takes off both taps. When hl itself is null or empty, the views are left
                    // as they are.
                    if (pagerBean.hps?.isNotEmpty() == true
                        && hpsBean?.hl != null
                        && hpsBean?.hl?.isNotEmpty() == true
                        && ols != null
                        && ols?.isNotEmpty() == true
                        && hlBean?.hs != null
                        && hlBean?.hs == 0
                    ) {
                        // Outcomes are applied in list order, so if two share the same ot, the
                        // later one wins the cell and its click handler.
                        ols?.forEach { olBean ->
                            if (olBean?.ot == "1") {
                                //书写主队滚盘过程
                                if (olBean?.os == 1) {
                                    // A null ov shows as the rounding of 0. This branch has no HK
                                    // preference handling.
                                    tvHomeWinOdds?.text = StringUtils.getRoundTwo(olBean?.ov ?: 0)
                                    tvHomeWinOdds?.visibility = View.VISIBLE
                                    tvHomeFirstTitle?.visibility = View.VISIBLE
                                    tvHomeLock?.visibility = View.GONE
                                    // The flash check runs before the click handler is set. It
                                    // also stores this outcome as the new baseline for its oid, so
                                    // the next bind compares against it.
                                    checkOlChange(tvHomeWinOdds, olBean, ivHomeState as LottieAnimationView?)
                                    // Series mode. The click flips the cell's selected look, and
                                    // checkSeriesSelect below repaints it right away from
                                    // MSERIESLIST, so a recycled view does not keep another
                                    // outcome's highlight.
                                    if (pagerBean.menuType != null && pagerBean.menuType == HomeMenuType.KUSHIKATSU.menuType) {
                                        flHomeWinOdds?.delayClick {
                                            // Both setSeriesCheckBg and setCheckBg below read
                                            // the market of this cell, hps[i].
                                            setSeriesCheckBg(
                                                flHomeWinOdds,
                                                tvHomeFirstTitle,
                                                tvHomeWinOdds, i, olBean, hlBean, pagerBean
                                            )
                                        }
                                        // Runs on every bind, not just on taps, so the highlight
                                        // follows MSERIESLIST each time the row is refreshed.
                                        checkSeriesSelect(flHomeWinOdds, tvHomeFirstTitle, tvHomeWinOdds, olBean)
                                    } else {
                                        flHomeWinOdds?.delayClick {
                                            // Normal mode leaves the background untouched and only
                                            // posts the bet. The lambda captures this bind's
                                            // olBean and hlBean, so a tap sends the outcome as it
                                            // was at the last bind.
                                            setCheckBg(i, olBean, hlBean, pagerBean)
                                        }
                                    }
                                } else {
                                    // In this branch a locked entry also hides its title. The
                                    // non-"独赢" branch shows the lock and leaves the title as it
                                    // was. Both hide the odds and take off the tap of an earlier
                                    // bind.
                                    tvHomeLock?.visibility = View.VISIBLE
                                    tvHomeFirstTitle?.visibility = View.GONE
                                    tvHomeWinOdds?.visibility = View.GONE
                                    flHomeWinOdds?.setOnClickListener(null)
                                }
                            } else if (olBean?.ot == "2") {
                                //书写客队滚盘过程
                                if (olBean?.os == 1) {
                                    // Mirrors the home side for ot "2", but writes into the away
                                    // views and the third-title view.
                                    tvAwayWinOdds?.text = StringUtils.getRoundTwo(olBean.ov ?: 0)
                                    tvAwayWinOdds?.visibility = View.VISIBLE
                                    tvAwayLock?.visibility = View.GONE
                                    tvHomeThirdTitle?.visibility = View.VISIBLE
                                    checkOlChange(tvAwayWinOdds, olBean, ivAwayWinOddsState as LottieAnimationView?)
                                    if (pagerBean.menuType != null && pagerBean.menuType == HomeMenuType.KUSHIKATSU.menuType) {
                                        flAwayWinOdds?.delayClick {
                                            setSeriesCheckBg(
                                                flAwayWinOdds,
                                                tvHomeThirdTitle,
                                                tvAwayWinOdds, i, olBean, hlBean, pagerBean
                                            )
                                        }
                                        checkSeriesSelect(flAwayWinOdds, tvHomeThirdTitle, tvAwayWinOdds, olBean)
                                    } else {
                                        flAwayWinOdds?.delayClick {
                                            setCheckBg(i, olBean, hlBean, pagerBean)
                                        }
                                    }
                                } else {
                                    tvAwayLock?.visibility = View.VISIBLE
                                    tvHomeThirdTitle?.visibility = View.GONE
                                    tvAwayWinOdds?.visibility = View.GONE
                                    flAwayWinOdds?.setOnClickListener(null)
                                }
                            }
                        }
                    } else {
                        // A suspended or empty market (hs not 0, or no outcomes) locks both sides
                        // and clears both taps, so stale odds from a recycled row cannot be
                        // tapped.
                        tvHomeLock?.visibility = View.VISIBLE
                        tvAwayLock?.visibility = View.VISIBLE
                        tvHomeFirstTitle?.visibility = View.GONE
                        tvHomeWinOdds?.visibility = View.GONE
                        tvAwayWinOdds?.visibility = View.GONE
                        tvHomeThirdTitle?.visibility = View.GONE
                        flHomeWinOdds?.setOnClickListener(null)
                        flAwayWinOdds?.setOnClickListener(null)
                    }
                }
            } else {
                // General markets: the title text comes from each outcome's on instead of a fixed
                // label.
                if (hpsBean?.hl != null && hpsBean?.hl?.isNotEmpty() == true) {
                    val hlBean = hpsBean?.hl?.get(0)
                    val ols = hlBean?.ol
                    // Uses the same open-market test as the "独赢" branch. Only hs == 0 together
                    // with a non-empty ol shows any odds.
                    if (pagerBean?.hps?.isNotEmpty() == true
                        && hpsBean?.hl != null
                        && hpsBean?.hl?.isNotEmpty() == true
                        && ols != null
                        && ols?.isNotEmpty() == true
                        && hlBean?.hs != null
                        && hlBean?.hs == 0
                    ) {
                        // Only ots equal to "T1" is treated as home. Every other value, null
                        // included, goes to the away cell, so with more than two outcomes each
                        // later non-"T1" entry overwrites the away cell.
                        ols?.forEach { olBean ->
                            if (olBean.ots == "T1") {
                                //书写主队滚盘过程
                                if (olBean?.os == 1) {
                                    // Under the "HK" market preference, a null ov becomes -100000
                                    // before rounding, rather than 0 as in every other case.
                                    if (UserCache.sportUserBean.userMarketPrefer == "HK") {
                                        tvHomeWinOdds?.text =
                                            StringUtils.getRoundTwo(olBean.ov ?: -100000)
                                    } else {
                                        tvHomeWinOdds?.text = StringUtils.getRoundTwo(olBean.ov ?: 0)
                                    }
                                    // The title is written only for open outcomes. A locked one
                                    // keeps whatever title text the view already had.
                                    tvHomeFirstTitle?.text = olBean.on
                                    tvHomeWinOdds?.visibility = View.VISIBLE
                                    tvHomeFirstTitle?.visibility = View.VISIBLE
                                    tvHomeLock?.visibility = View.GONE
                                    // Same baseline update as in the "独赢" branch. The map is keyed
                                    // by oid, so the two branches share history for the same
                                    // outcome.
                                    checkOlChange(tvHomeWinOdds, olBean, ivHomeState as LottieAnimationView?)
                                    if (pagerBean?.menuType != null && pagerBean?.menuType == HomeMenuType.KUSHIKATSU.menuType) {
                                        flHomeWinOdds?.delayClick {
                                            setSeriesCheckBg(
                                                flHomeWinOdds,
                                                tvHomeFirstTitle,
                                                tvHomeWinOdds, i, olBean, hlBean, pagerBean
                                            )
                                        }
                                        checkSeriesSelect(flHomeWinOdds, tvHomeFirstTitle, tvHomeWinOdds, olBean)
                                    } else {
                                        flHomeWinOdds?.delayClick {
                                            setCheckBg(i, olBean, hlBean, pagerBean)
                                        }
                                    }
                                } else {
                                    // Hides the odds and the tap but leaves the title visibility
                                    // as it was.
                                    tvHomeLock?.visibility = View.VISIBLE
                                    tvHomeWinOdds?.visibility = View.GONE
                                    flHomeWinOdds?.setOnClickListener(null)
                                }
                            } else {
                                //书写客队滚盘过程
                                if (olBean?.os == 1) {
                                    // Same HK fallback as the home side, applied to the away odds.
                                    if (UserCache.sportUserBean.userMarketPrefer == "HK") {
                                        tvAwayWinOdds?.text =
                                            StringUtils.getRoundTwo(olBean.ov ?: -100000)
                                    } else {
                                        tvAwayWinOdds?.text = StringUtils.getRoundTwo(olBean.ov ?: 0)
                                    }
                                    // As on the home side, the away title comes from the outcome's
                                    // own on text.
                                    tvHomeThirdTitle?.text = olBean.on
                                    tvAwayLock?.visibility = View.GONE
                                    tvAwayWinOdds?.visibility = View.VISIBLE
                                    tvHomeThirdTitle?.visibility = View.VISIBLE
                                    checkOlChange(tvAwayWinOdds, olBean, ivAwayWinOddsState as LottieAnimationView?)
                                    if (pagerBean?.menuType != null && pagerBean?.menuType == HomeMenuType.KUSHIKATSU.menuType) {
                                        flAwayWinOdds?.delayClick {
                                            setSeriesCheckBg(
                                                flAwayWinOdds,
                                                tvHomeThirdTitle,
                                                tvAwayWinOdds, i, olBean, hlBean, pagerBean
                                            )
                                        }
                                        checkSeriesSelect(flAwayWinOdds, tvHomeThirdTitle, tvAwayWinOdds, olBean)
                                    } else {
                                        flAwayWinOdds?.delayClick {
                                            setCheckBg(i, olBean, hlBean, pagerBean)
                                        }
                                    }
                                } else {
                                    // Away counterpart of the locked home case. The title is left
                                    // untouched here too.
                                    tvAwayLock?.visibility = View.VISIBLE
                                    tvAwayWinOdds?.visibility = View.GONE
                                    flAwayWinOdds?.setOnClickListener(null)
                                }
                            }
                        }
                    } else {
                        // Same full lock as in the "独赢" branch, for general markets.
                        tvHomeLock?.visibility = View.VISIBLE
                        tvAwayLock?.visibility = View.VISIBLE
                        tvHomeFirstTitle?.visibility = View.GONE
                        tvHomeWinOdds?.visibility = View.GONE
                        tvAwayWinOdds?.visibility = View.GONE
                        tvHomeThirdTitle?.visibility = View.GONE
                        flHomeWinOdds?.setOnClickListener(null)
                        flAwayWinOdds?.setOnClickListener(null)
                    }
                }
            }
        }
    }


    /**
     * 赔率滚盘
     */
    private fun checkOlChange(tvHomeWinOdds: TextView?, olBean: SportOlBean, imageView: LottieAnimationView?) {
        //筛选涨盘降盘
        if (Constants.olBeanArrayMap?.get(olBean.oid) != null) {
            // Compares the stored ov for this oid with the new one, treating null as 0 on both
            // sides, and does nothing on the first sighting. Example: stored 2, new 3 means a
            // rise, so the text turns color_CC3333 and ty_tri_up.json plays. Stored 3, new 2 means
            // a fall, with color_57B557 and ty_tri_down.json. Equal values change nothing.
            if ((Constants.olBeanArrayMap?.get(olBean.oid)?.ov ?: 0) > (olBean?.ov ?: 0)) {   //降盘了
                imageView?.visibility = View.VISIBLE
                tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_57B557))
                imageView?.setAnimation("ty_tri_down.json")
                imageView?.playAnimation()
                // After 3000 ms the text goes back to color_202020 and the animation is hidden and
                // cancelled. The runnable holds the views, so if the view has been rebound by then
                // it still resets it.
                tvHomeWinOdds?.postDelayed({
                    tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_202020))
                    imageView?.visibility = View.GONE
                    imageView?.cancelAnimation()
                }, 3000)
            } else if ((Constants.olBeanArrayMap?.get(olBean.oid)?.ov
                    ?: 0) < (olBean?.ov ?: 0)
            ) {  //涨盘了
                imageView?.visibility = View.VISIBLE
                tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_CC3333))
                imageView?.setAnimation("ty_tri_up.json")
                imageView?.playAnimation()
                tvHomeWinOdds?.postDelayed({
                    tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_202020))
                    imageView?.visibility = View.GONE
                    imageView?.cancelAnimation()
                }, 3000);
            }
        }
        // The shared map is created on first use, so callers never need to set it up first.
        if (Constants.olBeanArrayMap == null) {
            Constants.olBeanArrayMap = ArrayMap()
        }
        // Stores this very object, so later field changes made by setCheckBg or
        // getSeriesCallBackBean also show up in the stored baseline.
        Constants.olBeanArrayMap?.put(olBean?.oid, olBean)
    }


    /**
     * Fills routing fields onto the outcome from three levels: page (sport, tournament, match,
     * menuType), the first hl entry (hn, hid) and the market at hpsPosition (mid, hpid, hpt, hpn).
     * Nulls in hn, tournamentLevel and hpt become 0.
     */
    private fun setCheckBg(hpsPosition: Int, olBean: SportOlBean, hlBean: HlBean, pagerBean: HomePmChildPagerBean?) {

        // The market is read from pagerBean.hps at tap time, by index.
        val hpsBean = pagerBean?.hps?.get(hpsPosition)
        olBean.sportId = pagerBean?.sportId
        olBean.sportName = pagerBean?.sportName
        olBean.tournamentId = pagerBean?.tournamentId
        olBean.matchName = pagerBean?.matchName
        olBean.hn = hlBean.hn ?: 0
        olBean.mid = hpsBean?.mid
        olBean.tournamentLevel = pagerBean?.tournamentLevel ?: 0
        olBean.matchProcessId = pagerBean?.matchProcessId
        olBean.hid = hlBean.hid
        olBean.hpid = hpsBean?.hpid
        olBean.hpt = hpsBean?.hpt ?: 0
        olBean.hpn = hpsBean?.hpn
        olBean.menuType = pagerBean?.menuType
        // Every field is set before the two posts, so readers of both events get a complete
        // object. Both events get the same instance.
        HomeSportEvent.onNormalBetEvent.postValue(olBean)
        HomeSportEvent.onCollectBetEvent.postValue(olBean)

    }

    /**
     * 检测选中状态
     */
    private fun checkSeriesSelect(
        oddsLayout: ConstraintLayout?,
        titleText: TextView?,
        oddsText: TextView?,
        olBean: SportOlBean?,
    ) {
        // Selected when MSERIESLIST has this oid: gold shape_ae8d45_r5 with white text. Otherwise
        // it gets a grey stroked outline with color_888888 title and color_202020 odds.
        if (Constants.MSERIESLIST.containsKey(olBean?.oid)) {
            oddsLayout?.background = ResUtil.getDrawable(R.drawable.shape_ae8d45_r5)
            titleText?.setTextColor(ResUtil.getColor(R.color.white))
            oddsText?.setTextColor(ResUtil.getColor(R.color.white))
        } else {
            oddsLayout?.background = ResUtil.getDrawable(R.drawable.shape_ededed_stroke_r5)
            titleText?.setTextColor(ResUtil.getColor(R.color.color_888888))
            oddsText?.setTextColor(ResUtil.getColor(R.color.color_202020))
        }
    }

    /**
     * 选中系列赛
     */
    private fun setSeriesCheckBg(
        oddsLayout: ConstraintLayout?,
        titleText: TextView?,
        oddsText: TextView?,
        hpsPosition: Int,

        olBean: SportOlBean,
        hlBean: HlBean,
        pagerBean: HomePmChildPagerBean
    ) {
        // Draws the opposite of the current membership, so a tap shows the state the pick is being
        // moved to. Nothing in this adapter adds to or removes from MSERIESLIST, and
        // checkSeriesSelect on the next bind reads it as it then stands.
        if (Constants.MSERIESLIST.containsKey(olBean?.oid)) {
            oddsLayout?.background = ResUtil.getDrawable(R.drawable.shape_ededed_stroke_r5)
            titleText?.setTextColor(ResUtil.getColor(R.color.color_888888))
            oddsText?.setTextColor(ResUtil.getColor(R.color.color_202020))
        } else {
            oddsLayout?.background = ResUtil.getDrawable(R.drawable.shape_ae8d45_r5)
            titleText?.setTextColor(ResUtil.getColor(R.color.white))
            oddsText?.setTextColor(ResUtil.getColor(R.color.white))
        }
        // hpsPosition is the index of the cell's market in hps, so it is always in range.
        val hpsBean = pagerBean.hps?.get(hpsPosition)
        // onCollectBetEvent gets the same object that getSeriesCallBackBean fills in right after.
        // onSeriesAddMatchEvent then gets it filled in.
        HomeSportEvent.onCollectBetEvent.postValue(olBean)
        HomeSportEvent.onSeriesAddMatchEvent.postValue(
            getSeriesCallBackBean(
                olBean,
                hpsBean,
                hlBean,
                pagerBean
            )
        )
    }

    /**
     * Fills in the same fields as setCheckBg, with the same defaults of 0. It takes the market
     * bean itself rather than an index, so a null hpsBean leaves mid, hpid and hpn null and sets
     * hpt to 0.
     */
    private fun getSeriesCallBackBean(
        olBean: SportOlBean,
        hpsBean: HpsBean?,
        hlBean: HlBean,
        pagerBean: HomePmChildPagerBean
    ): SportOlBean {
        olBean.sportId = pagerBean?.sportId
        olBean.mid = hpsBean?.mid
        olBean.sportName = pagerBean?.sportName
        olBean.tournamentId = pagerBean?.tournamentId
        olBean.matchName = pagerBean?.matchName
        olBean.hn = hlBean.hn ?: 0
        olBean.tournamentLevel = pagerBean?.tournamentLevel ?: 0
        olBean.matchProcessId = pagerBean.matchProcessId
        olBean.hid = hlBean.hid
        olBean.hpid = hpsBean?.hpid
        olBean.hpt = hpsBean?.hpt ?: 0
        olBean.hpn = hpsBean?.hpn
        olBean.menuType = pagerBean?.menuType
        // Returns the same instance it was given, not a copy.
        return olBean
    }

}
