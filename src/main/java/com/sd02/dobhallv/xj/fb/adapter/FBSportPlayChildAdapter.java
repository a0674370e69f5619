/*
 * Shows one play group as a row: an optional title above a nested vertical list of odds driven by
 * FBSportPlayOddsAdapter. A full bind picks the child layout from the group's size, copies the
 * group title onto each odd, and sets a new child adapter. A partial bind with a ViewBean payload
 * rebuilds nothing and passes each new op to the existing child adapter as a payload, matched by
 * position.
 */
package com.sd02.dobhallv.xj.fb.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;
import com.sd02.dobhallv.R;
import com.sd02.dobhallv.xj.ListUtil;
import com.sd02.dobhallv.xj.NoScrollRecyclerView;
import com.sd02.dobhallv.xj.pm.data.MgBean;

import java.util.List;

public class FBSportPlayChildAdapter extends BaseQuickAdapter<MgBean.ViewBean, BaseViewHolder> {
    /**
     * Passed unchanged to every child odds adapter this row creates.
     */
    private int menuType;

    public FBSportPlayChildAdapter(int layoutResId, int menuType) {
        super(layoutResId);
        this.menuType = menuType;
    }

    @Override
    protected void convert(@NonNull BaseViewHolder holder, MgBean.ViewBean item, @NonNull List<?> payloads) {
        // Only the first payload is read, and only when it is a ViewBean; the item argument is not
        // used on this path.
        if (ListUtil.isNotEmpty(payloads)) {
            Object payload = payloads.get(0);
            if (payload instanceof MgBean.ViewBean) {
                List<MgBean.MksBean.OpBean> ops = ((MgBean.ViewBean) payload).getOps();
                NoScrollRecyclerView view = holder.getView(R.id.recOddItem);
                RecyclerView.Adapter childItemAdapter = view.getAdapter();
                if (childItemAdapter != null) {
                    // Child row i gets ops.get(i) as its payload, so new ops are matched to shown
                    // rows by index; with no child adapter set, nothing is updated.
                    for (int i = 0; i < ops.size(); i++) {
                        childItemAdapter.notifyItemChanged(i, ops.get(i));
                    }
                }
            }
        }
    }

    @Override
    protected void convert(BaseViewHolder baseViewHolder, MgBean.ViewBean viewBean) {
        TextView tvTitle = baseViewHolder.getView(com.sd02.ydgjv.R.id.tvTitle);
        NoScrollRecyclerView recOddItem = baseViewHolder.getView(R.id.recOddItem);
        if (viewBean.getTitle() != null) {
            tvTitle.setText(viewBean.getTitle());
            tvTitle.setVisibility(View.VISIBLE);
        } else {
            tvTitle.setVisibility(View.GONE);
        }

        //赔率列表
        recOddItem.setLayoutManager(new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false));
        recOddItem.setNestedScrollingEnabled(false);
        FBSportPlayOddsAdapter oddsAdapter;
        // A size of 3 picks the three-column child layout; any other size, 0 included, uses the
        // default one.
        if (viewBean.getSize() == 3) {
            oddsAdapter = new FBSportPlayOddsAdapter(R.layout.item_sport_play_show_child_three, this.menuType);
        } else {
            oddsAdapter = new FBSportPlayOddsAdapter(R.layout.item_sport_play_show_child, this.menuType);
        }
        // This changes the ViewBean's own ops, setting each one's title to the group title, null
        // included, before the child adapter gets them.
        for (int i = 0; i < viewBean.getOps().size(); i++) {
            viewBean.getOps().get(i).setTitle(viewBean.getTitle());
        }

        // A new adapter is built and set on every full bind, so a recycled row drops the adapter
        // it had.
        oddsAdapter.setList(viewBean.getOps());
        recOddItem.setAdapter(oddsAdapter);
    }
}
