/*
 * Binds each child category row by showing an optional title and filling a vertical nested list
 * with the bean's odds entries, choosing the inner row layout from the bean's size. Payload
 * rebinds skip this rebuild and pass each new odds entry to the existing inner adapter by
 * position.
 */
package com.sd02.dobhallv.xj.pm.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sd02.dobhallv.R;
import com.sd02.dobhallv.xj.ListUtil;
import com.sd02.dobhallv.xj.NoScrollRecyclerView;
import com.sd02.dobhallv.xj.SportCategoryChildBean;
import com.sd02.dobhallv.xj.pm.data.SportOlBean;

import java.util.List;

public class SportPlayChildAdapter extends BaseQuickAdapter<SportCategoryChildBean, BaseViewHolder> {

    public SportPlayChildAdapter(int layoutId) {
        super(layoutId);
    }

    @Override
    protected void convert(BaseViewHolder helper, SportCategoryChildBean item, List<?> payloads) {
        // Only the first payload is read, and the inner list is not replaced: entry i of the
        // payload's list is sent to inner item i as its own change payload.
        if (ListUtil.isNotEmpty(payloads)) {
            Object payload = payloads.get(0);
            if (payload instanceof SportCategoryChildBean) {
                List<SportOlBean> list = ((SportCategoryChildBean) payload).getOlBeans();
                NoScrollRecyclerView recOddItem = helper.getView(R.id.recOddItem);
                RecyclerView.Adapter adapter = recOddItem.getAdapter();
                // A row that has not had a full bind yet has no inner adapter, so the payload is
                // ignored.
                if (adapter != null) {
                    for (int i = 0; i < list.size(); i++) {
                        adapter.notifyItemChanged(i, list.get(i));
                    }
                }
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, SportCategoryChildBean bean) {
        TextView tvTitle = baseViewHolder.getView(com.sd02.ydgjv.R.id.tvTitle);
        NoScrollRecyclerView recOddItem = baseViewHolder.getView(R.id.recOddItem);
        // A null title uses GONE rather than INVISIBLE, so the header takes no space.
        if (bean.getTitle() != null) {
            tvTitle.setText(bean.getTitle().getOsn());
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }
        // Each full bind makes a new layout manager and adapter, so a recycled row keeps nothing
        // from its previous bean.
        recOddItem.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recOddItem.setNestedScrollingEnabled(false);
        SportPlayOddsAdapter playOddsAdapter;
        // A size of exactly 3 selects the three-item child layout, and any other size uses the
        // default one.
        if (bean.getSize() == 3) {
            playOddsAdapter = new SportPlayOddsAdapter(R.layout.item_sport_play_show_child_three);
        } else {
            playOddsAdapter = new SportPlayOddsAdapter(R.layout.item_sport_play_show_child);
        }
        playOddsAdapter.setList(bean.getOlBeans());
        recOddItem.setAdapter(playOddsAdapter);
    }
}
