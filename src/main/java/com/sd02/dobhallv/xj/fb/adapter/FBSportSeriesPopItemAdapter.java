/*
 * Shows a bet slip as two kinds of rows: type 1 for a chosen selection with its live odds, type 2
 * for a parlay stake entry with its limit and an amount field. Type-1 rows subscribe through
 * LiveDataBus to a channel keyed by the bet's opId and ty, and flash a rise or fall mark for three
 * seconds when odds move. Type-2 rows watch the amount field, cap it at mx, write the bet and
 * single amounts back into the entry, and post on HomeSportEvent's fb money change event. Each
 * view keeps its last listener in a tag, so binding again replaces listeners instead of adding
 * more.
 */
package com.sd02.dobhallv.xj.fb.adapter;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import com.airbnb.lottie.LottieAnimationView;
import com.blankj.utilcode.util.ActivityUtils;
import com.chad.library.adapter.base.BaseMultiItemQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sd02.dobhallv.R;
import com.sd02.dobhallv.xj.HomeSportEvent;
import com.sd02.dobhallv.xj.LiveDataBus;
import com.sd02.dobhallv.xj.ResUtil;
import com.sd02.dobhallv.xj.StringUtils;
import com.sd02.dobhallv.xj.fb.data.FBHomeListBean;
import com.sd02.dobhallv.xj.fb.data.FBSeriesMutiBean;

import java.util.List;

public class FBSportSeriesPopItemAdapter extends BaseMultiItemQuickAdapter<FBSeriesMutiBean, BaseViewHolder> {

    /**
     * Decides whether type-1 rows show the delete icon; true unless the three-argument constructor
     * sets it.
     */
    private Boolean showDelete = true;
    /**
     * Lifecycle that bounds type-1 odds subscriptions; the no-argument constructor leaves it null,
     * though observerOl passes it to observe.
     */
    private LifecycleOwner owner;

    public FBSportSeriesPopItemAdapter() {
        addItemType(1, R.layout.item_sport_series_pop);
        addItemType(2, R.layout.item_series_bet_edit);
        // Taps on the delete icon and the amount field go to the adapter's child-click listener.
        addChildClickViewIds(R.id.ivDelete, R.id.etSeries);
    }

    public FBSportSeriesPopItemAdapter(List<FBSeriesMutiBean> data, Boolean showDelete, LifecycleOwner owner) {
        super(data);
        addItemType(1, R.layout.item_sport_series_pop);
        addItemType(2, R.layout.item_series_bet_edit);
        addChildClickViewIds(R.id.ivDelete, R.id.etSeries);
        this.showDelete = showDelete;
        this.owner = owner;
    }

    @Override
    protected void convert(BaseViewHolder holder, FBSeriesMutiBean mutiBean) {
        // The view type comes from the item's type through addItemType; a type other than 1 or 2
        // binds nothing.
        int itemViewType = holder.getItemViewType();
        switch (itemViewType) {
            case 1:
                TextView tvOdds = holder.getView(com.sd02.ydgjv.R.id.tvOdds);
                LottieAnimationView ivTopSanJiao = holder.getView(R.id.ivTopSanJiao);
                holder.setText(R.id.tvHomeTeamName, mutiBean.getBms().getOp().getNm());
                holder.setText(R.id.tvBetContent, mutiBean.getBms().getFbBetMatchInfoBean().getTypeName());
                holder.setText(R.id.tvTeamInfo, mutiBean.getBms().getFbBetMatchInfoBean().getName());
                // The shown odds are od minus one at two places: od 1.85 is shown as @ then 0.85.
                tvOdds.setText("@" + StringUtils.getRoundTwo(mutiBean.getBms().getOp().getOd() - 1));
                holder.setText(com.sd02.ydgjv.R.id.tv_group_name, mutiBean.getBms().getFbBetMatchInfoBean().getMatchName());
                holder.setVisible(R.id.ivDelete, showDelete);
                observerOl(tvOdds, mutiBean, ivTopSanJiao, holder.getView(com.sd02.ydgjv.R.id.tv_bet_change));
                break;
            case 2:
                // The title joins sn, the 串 character and in; the limit text runs from mi to mx in
                // CNY.
                holder.setText(R.id.tvSeriesNumType, mutiBean.getSos().getSn() + "串" + mutiBean.getSos().getIn());
                holder.setText(R.id.tv_amount_limit, "限额" + mutiBean.getSos().getMi() + "-" + mutiBean.getSos().getMx() + " CNY");
                TextView etSeries = holder.getView(R.id.etSeries);
                TextView tvCanWinPrice = holder.getView(R.id.tvCanWinPrice);
                // A focused entry takes focus and clicks its own field at bind time, which also
                // reaches the child-click listener for etSeries.
                if (mutiBean.getSos().isFocus()){
                    etSeries.requestFocus();
                    etSeries.performClick();
                }
                // The field's last watcher is kept on it, so a field bound again, or recycled for
                // another entry, stops writing to the entry it was bound to before.
                Object lastWatcher = etSeries.getTag(R.id.etSeries);
                if (lastWatcher instanceof TextWatcher) {
                    etSeries.removeTextChangedListener((TextWatcher) lastWatcher);
                }
                TextWatcher watcher = new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        if (!TextUtils.isEmpty(s.toString())) {
                            double inputMoney = StringUtils.formatStringToDouble(s.toString());
                            // Writing mx back into the field re-runs this watcher with the capped
                            // text; the rest of this run also goes on with mx.
                            if (inputMoney > mutiBean.getSos().getMx() ) {
                                etSeries.setText("" + mutiBean.getSos().getMx());
                                inputMoney = mutiBean.getSos().getMx();
                            }
                            // With sodd 2.5, in 3 and an amount of 100, the can-win text reads
                            // 250.00, betPrice becomes 300 and singlePrice 100.
                            double allPrice =  mutiBean.getSos().getSodd() * inputMoney;
                            tvCanWinPrice.setText(StringUtils.getRoundTwo(allPrice));
                            double betMoney =  mutiBean.getSos().getIn() * inputMoney;
                            /**
                             * 订单确认中投注金额为此金额
                             */
                            mutiBean.getSos().setBetPrice(betMoney);
                            // The cast drops the fraction: an amount of 12.7 stores singlePrice
                            // 12, while betPrice keeps in times 12.7.
                            mutiBean.getSos().setSinglePrice((int)inputMoney);
                        } else {
                            // An empty field sets the can-win text and both stored amounts to
                            // zero.
                            tvCanWinPrice.setText("0.00");
                            mutiBean.getSos().setBetPrice(0);
                            mutiBean.getSos().setSinglePrice(0);
                        }
                        // Posted after every change, empty or not, so listeners on this event can
                        // recompute totals.
                        HomeSportEvent.INSTANCE.getFbMoneyChangeEvent().postValue(true);
                    }
                };
                etSeries.setTag(R.id.etSeries, watcher);
                etSeries.addTextChangedListener(watcher);
                break;
        }
    }

    /**
     * Subscribes one type-1 row to odds pushes for its bet. The observer compares each pushed od
     * with the od stored in the entry, which this method never changes, so every push is measured
     * against the odds the slip was built with.
     */
    private void observerOl(TextView tvHomeWinOdds, FBSeriesMutiBean opBean, LottieAnimationView imageView, TextView tipText) {
        Observer<FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean> observer = (bean) -> {
            // The view changes run on the UI thread of whatever activity is on top when the push
            // arrives.
            ActivityUtils.getTopActivity().runOnUiThread(() -> {
                // A higher od turns the text red with an up triangle, and a lower one turns it
                // green with a down triangle, both showing the tip. After 3000 ms the color and
                // marks reset, but the new odds text stays.
                if (bean.getOd() > opBean.getBms().getOp().getOd()) {
                    tvHomeWinOdds.setText("@" + StringUtils.getRoundTwo(bean.getOd() - 1));
                    tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_CC3333));
                    imageView.setAnimation("ty_tri_up.json");
                    imageView.playAnimation();
                    imageView.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    tvHomeWinOdds.postDelayed(() -> {
                        tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_131313));
                        imageView.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                    }, 3000L);
                } else if (bean.getOd() < opBean.getBms().getOp().getOd()) {
                    tvHomeWinOdds.setText("@" + StringUtils.getRoundTwo(bean.getOd() - 1));
                    tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_57B557));
                    imageView.setAnimation("ty_tri_down.json");
                    imageView.playAnimation();
                    imageView.setVisibility(View.VISIBLE);
                    tipText.setVisibility(View.VISIBLE);
                    tvHomeWinOdds.postDelayed(() -> {
                        tvHomeWinOdds.setTextColor(ResUtil.getColor(R.color.color_131313));
                        imageView.setVisibility(View.GONE);
                        tipText.setVisibility(View.GONE);
                    }, 3000L);
                } else {
                    // Equal odds only hide the triangle; the text and the tip stay as they were.
                    imageView.setVisibility(View.GONE);
                }
            });
        };

        // The row's last observer is kept on the odds view with its removal, so a row bound again,
        // or recycled for another bet, first stops following the bet it showed before.
        Object lastObserver = tvHomeWinOdds.getTag(com.sd02.ydgjv.R.id.tvOdds);
        if (lastObserver instanceof Runnable) {
            ((Runnable) lastObserver).run();
        }
        // The key joins opId and ty as text: opId 123 with ty 4 gives "1234".
        MutableLiveData<FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean> channel = LiveDataBus.get().with("" + opBean.getBms().getFbBetMatchInfoBean().getOpId() + opBean.getBms().getOp().getTy(), FBHomeListBean.RecordsBean.MgBean.MksBean.OpBean.class);
        // Stores the removal, not the observer, so the next bind can unsubscribe without knowing
        // which channel was used.
        tvHomeWinOdds.setTag(com.sd02.ydgjv.R.id.tvOdds, (Runnable) () -> channel.removeObserver(observer));
        // The subscription lasts as long as the owner's lifecycle, or until the row is bound again.
        channel.observe(owner, observer);
    }

}
