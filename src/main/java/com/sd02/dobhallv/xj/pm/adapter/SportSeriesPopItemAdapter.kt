/*
 * Binds a two-kind list for a series-bet popup. Type 1 rows show one selection's teams, bet
 * content, market value and odds. Type 2 rows show a series type with its multiplier, an amount
 * field and its limits. Each selection row subscribes through LiveDataBus, keyed by its first odds
 * entry id, to SportOlBean pushes for the owner's lifetime, and flashes odds moves for three
 * seconds. The odds view and the amount field each keep on their tag what was last attached to
 * them, so a recycled view sheds the old item's observer or watcher.
 */
package com.sd02.dobhallv.xj.pm.adapter

import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import com.airbnb.lottie.LottieAnimationView
import com.blankj.utilcode.util.ActivityUtils
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.sd02.dobhallv.R
import com.sd02.dobhallv.xj.LiveDataBus
import com.sd02.dobhallv.xj.ResUtil
import com.sd02.dobhallv.xj.StringUtils
import com.sd02.dobhallv.xj.pm.data.SportMatchLastBean
import com.sd02.dobhallv.xj.pm.data.SportOlBean
import com.sd02.dobhallv.xj.pm.data.SportSeriesMutiPopBean

/**
 * showDelete sets the delete button's visibility on every selection row, and owner is the
 * lifecycle every odds observer is registered with.
 */
class SportSeriesPopItemAdapter(data: ArrayList<SportSeriesMutiPopBean>?, private val showDelete: Boolean, private val owner:LifecycleOwner) :
    BaseMultiItemQuickAdapter<SportSeriesMutiPopBean, BaseViewHolder>(data){

    init {
        // Types 1 and 2 must match the item type each bean reports, or convert binds nothing for
        // that row.
        addItemType(1, R.layout.item_sport_series_pop)
        addItemType(2, R.layout.item_series_bet_edit)
        // Clicks on the delete button and the amount field reach the adapter's child click
        // listener.
        addChildClickViewIds(R.id.ivDelete,R.id.etSeries)
    }

    /**
     * Ids follow the position, not the bean, so after a removal the item that moves up takes the
     * removed row's id.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun convert(holder: BaseViewHolder, item: SportSeriesMutiPopBean) {
        when (holder.itemViewType) {
            1 -> {
                val ivTopSanJiao = holder.getView<LottieAnimationView>(R.id.ivTopSanJiao)
                val sportMatchLastBean = item.sportMatchLastBean
                holder.setText(R.id.tvHomeTeamName,sportMatchLastBean.home)
                val currentMarket = sportMatchLastBean.currentMarket
                val tvOdds = holder.getView<TextView>(com.sd02.ydgjv.R.id.tvOdds)
                // Only the first odds entry is shown, so marketOddsList needs at least one entry
                // here.
                tvOdds.text="@" +StringUtils.getRoundTwo(currentMarket.marketOddsList[0].oddsValue)
                if (!TextUtils.isEmpty(currentMarket.score)){
                    // Splits on "|" and drops trailing empty parts, then appends the second part,
                    // so "0|1:0" appends "1:0"; a score with fewer than two parts has no index 1.
                    val split = currentMarket.score.split("\\|".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
                    holder.setText(R.id.tvBetContent,"${sportMatchLastBean.playName}${split[1]}")
                }else{
                    holder.setText(R.id.tvBetContent,sportMatchLastBean.playName)
                }
                holder.setText(com.sd02.ydgjv.R.id.tvScore,currentMarket.marketValue)
                holder.setText(R.id.tvTeamInfo,"${sportMatchLastBean.home}  VS  ${sportMatchLastBean.away}")
                holder.setVisible(R.id.ivDelete, showDelete)
                // Called on every bind, so the observer always follows the item now shown in this
                // view.
                observerOl(tvOdds,item,ivTopSanJiao, holder.getView<TextView>(com.sd02.ydgjv.R.id.tv_bet_change))
            }
            2 -> {
                //串关类型与投注金额输入
                val sportBetMaxMinBean = item.sportBetMaxMinBean
                // The type name and multiplier are set only when countJoinNumberBean exists.
                if (sportBetMaxMinBean.countJoinNumberBean != null) {
                    holder.setText(R.id.tvSeriesNumType, sportBetMaxMinBean.countJoinNumberBean!!.name)
                    holder.setText(com.sd02.ydgjv.R.id.tvMultiple,"x" + sportBetMaxMinBean.countJoinNumberBean!!.count)
                }
                var etSeries = holder.getView<TextView>(R.id.etSeries)
                // The click also fires the child click registered for etSeries.
                if (sportBetMaxMinBean.isFocus()) {
                    etSeries.requestFocus()
                    etSeries?.performClick()
                }
                // The field keeps its watcher on its tag: the one of the bean it showed before goes
                // first, so typing sets only this row's amount.
                etSeries.removeTextChangedListener(etSeries.tag as? SeriesTextWatcher)
                etSeries.tag = SeriesTextWatcher(etSeries, sportBetMaxMinBean, item).also { etSeries.addTextChangedListener(it) }
                // Shows the allowed range from minBet to orderMaxPay.
                holder.getView<TextView>(R.id.tv_amount_limit).text = "限额" + sportBetMaxMinBean.minBet + "-" + sportBetMaxMinBean.orderMaxPay + " CNY"
            }
        }
    }

    private fun observerOl(
        tvHomeWinOdds: TextView?,
        item: SportSeriesMutiPopBean,
        imageView: LottieAnimationView?,
        tipText:TextView?
    ){
        // Each push is compared with the bean's stored first oddsValue, which this code never
        // updates, so every later push is measured against the original odds.
        val observerOl =
            Observer<SportOlBean> {
                // Runs on the top activity's UI thread, since the push may arrive on another
                // thread.
                ActivityUtils.getTopActivity().runOnUiThread {
                    // A null ov or missing odds counts as 0. With stored odds 1.85, a push of 1.90
                    // turns the text red and plays the up animation.
                    if ((it.ov ?: 0) > (item.sportMatchLastBean?.currentMarket?.marketOddsList?.get(0)?.oddsValue?:0)) {
                        tvHomeWinOdds?.text= "@"+StringUtils.getRoundTwo(it.ov ?: 0)
                        tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_CC3333))
                        imageView?.setAnimation("ty_tri_up.json")
                        imageView?.playAnimation()
                        imageView?.setVisibility(View.VISIBLE)
                        tipText?.setVisibility(View.VISIBLE)
                        // After 3000 ms the color resets and the indicators hide, but the new odds
                        // text stays.
                        tvHomeWinOdds?.postDelayed({
                            tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_131313))
                            imageView?.setVisibility(View.GONE)
                            tipText?.setVisibility(View.GONE)
                        },3000)
                    }else if ((it.ov ?: 0) < (item.sportMatchLastBean?.currentMarket?.marketOddsList?.get(0)?.oddsValue?:0)){
                        tvHomeWinOdds?.text= "@"+ StringUtils.getRoundTwo(it.ov ?: 0)
                        tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_57B557))
                        imageView?.setAnimation("ty_tri_down.json")
                        imageView?.playAnimation()
                        imageView?.setVisibility(View.VISIBLE)
                        tipText?.setVisibility(View.VISIBLE)
                        tvHomeWinOdds?.postDelayed({
                            tvHomeWinOdds?.setTextColor(ResUtil.getColor(R.color.color_131313))
                            imageView?.setVisibility(View.GONE)
                            tipText?.setVisibility(View.GONE)
                        },3000)
                    }
                }
            }
        // The view keeps its observer with its key on its tag: the one of the item it showed before
        // goes first, so a reused view follows only its new item.
        (tvHomeWinOdds?.tag as? Pair<*, *>)?.let { (key, old) ->
            LiveDataBus.get().with(key as String?, SportOlBean::class.java).removeObserver(old as Observer<SportOlBean>)
        }
        // The key is the first odds entry's id and may be null.
        tvHomeWinOdds?.tag = Pair(item.sportMatchLastBean?.currentMarket?.marketOddsList?.get(0)?.id, observerOl)
        LiveDataBus.get().with(item.sportMatchLastBean?.currentMarket?.marketOddsList?.get(0)?.id, SportOlBean::class.java).observe(owner,observerOl)
    }

}
