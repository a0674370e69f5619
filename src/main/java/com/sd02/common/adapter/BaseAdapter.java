/*
 * Shows a list of mixed item types in a RecyclerView, with an optional header row above the items
 * and an optional empty row that replaces everything while the list is empty. Each item's view
 * type is the hash code of its class name, and onCreateViewHolder looks that type up in
 * holderManager, builds the holder reflectively, hands it the owning screen and wires the click
 * listeners. Adapter positions are shifted by the header count before they reach data or the
 * listeners, so callers see indexes into getData(). Each change to the list, header or empty view
 * ends in notifyDataSetChanged.
 */
package com.sd02.common.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sd02.common.base.BaseV;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A list of {@link HolderData} items of any types. Each item is shown by the holder class
 * registered in {@code holderManager.mItemType2Holder} under the hash code of the item's class
 * name; the holder is built through its {@code (ViewGroup)} constructor. Positions given to the
 * click listeners are positions in {@link #getData()}.
 */
public class BaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Reserved view types for the header and empty rows, which onCreateViewHolder tests before it
     * consults the holder map.
     */
    private static final int HEADER_VIEW = 0x10000111;
    private static final int EMPTY_VIEW = 0x10000555;

    public interface OnItemClickListener {
        void onItemClick(BaseAdapter adapter, View view, int position);
    }

    public interface OnItemChildClickListener {
        void onItemChildClick(BaseAdapter adapter, View view, int position);
    }

    /** The holder class of each item type. */
    public static class HolderManager {
        /**
         * Keyed by the hash code of the item class name, the same value getItemViewType returns;
         * for example put(Item.class.getName().hashCode(), ItemHolder.class).
         */
        public final Map<Integer, Class<? extends BaseHolder<?>>> mItemType2Holder = new HashMap<>();
    }

    public final HolderManager holderManager = new HolderManager();

    private final BaseV baseV;
    private final List<HolderData> data = new ArrayList<>();
    /**
     * Read only when a holder is created, so ids added later reach only rows built afterwards.
     */
    private final List<Integer> childClickViewIds = new ArrayList<>();
    private OnItemClickListener onItemClickListener;
    private OnItemChildClickListener onItemChildClickListener;
    /**
     * Both rows are made on first use and then reused as the single view of their holder.
     */
    private LinearLayout headerLayout;
    private FrameLayout emptyLayout;

    public BaseAdapter(BaseV baseV) {
        this.baseV = baseV;
    }

    public List<HolderData> getData() {
        return data;
    }

    public HolderData getItem(int position) {
        return data.get(position);
    }

    public Collection<? extends HolderData> getList() {
        return data;
    }

    /** Replaces the items; null empties the list. */
    public void setList(Collection<? extends HolderData> list) {
        // Passing getData() itself must not clear it, because clearing would empty the source
        // before addAll copies it.
        if (list != data) {
            data.clear();
            if (list != null) {
                data.addAll(list);
            }
        }
        // Notifies even for the same list, so a caller that edited getData() in place can refresh
        // with setList(getData()).
        notifyDataSetChanged();
    }

    public void addData(HolderData item) {
        data.add(item);
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends HolderData> items) {
        data.addAll(items);
        notifyDataSetChanged();
    }

    /** Shown in place of the rows while the list is empty. */
    public void setEmptyView(View view) {
        // The frame is built once from the first view's context, and each later call swaps its
        // single child.
        if (emptyLayout == null) {
            emptyLayout = new FrameLayout(view.getContext());
            emptyLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        emptyLayout.removeAllViews();
        emptyLayout.addView(view);
        notifyDataSetChanged();
    }

    /** Added to a header row above the items. */
    public void addHeaderView(View view) {
        // Header views accumulate in one vertical LinearLayout, which counts as a single adapter
        // row.
        if (headerLayout == null) {
            headerLayout = new LinearLayout(view.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerLayout.addView(view);
        notifyDataSetChanged();
    }

    /** Views of each row (by id) whose clicks go to the item-child listener. */
    public void addChildClickViewIds(int... ids) {
        for (int id : ids) {
            childClickViewIds.add(id);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
    }

    public void setOnItemChildClickListener(OnItemChildClickListener listener) {
        onItemChildClickListener = listener;
    }

    private boolean showsEmpty() {
        return emptyLayout != null && data.isEmpty();
    }

    private int headerCount() {
        return headerLayout == null ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        // While the empty row shows, the header row is dropped too, so the count is 1.
        if (showsEmpty()) {
            return 1;
        }
        return headerCount() + data.size();
    }

    @Override
    public int getItemViewType(int position) {
        if (showsEmpty()) {
            return EMPTY_VIEW;
        }
        if (position < headerCount()) {
            return HEADER_VIEW;
        }
        // Adapter position minus the header row gives the data index; with a header, position 3
        // reads data item 2.
        return data.get(position - headerCount()).getClass().getName().hashCode();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == EMPTY_VIEW) {
            // Header and empty rows each reuse one view, so it is first taken from any earlier
            // parent, because a View can have only one parent.
            return new ViewHolder(detached(emptyLayout));
        }
        if (viewType == HEADER_VIEW) {
            return new ViewHolder(detached(headerLayout));
        }
        Class<? extends BaseHolder<?>> holderClass = holderManager.mItemType2Holder.get(viewType);
        if (holderClass == null) {
            throw new IllegalStateException("no holder registered for item type " + viewType);
        }
        BaseHolder<?> holder;
        try {
            // Needs a constructor taking exactly ViewGroup; setAccessible lets non-public ones
            // work, and reflective failures become an unchecked RuntimeException.
            Constructor<? extends BaseHolder<?>> constructor = holderClass.getDeclaredConstructor(ViewGroup.class);
            constructor.setAccessible(true);
            holder = constructor.newInstance(parent);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // Set after construction, so mBaseV is still null inside the holder's constructor.
        holder.mBaseV = baseV;
        bindClicks(holder);
        return holder;
    }

    private void bindClicks(BaseHolder<?> holder) {
        holder.itemView.setOnClickListener(v -> {
            // The position is read at click time because the holder is reused for other items; the
            // header row gives -1 and an unbound holder gives less than 0, and both are ignored.
            int position = holder.getBindingAdapterPosition() - headerCount();
            if (onItemClickListener != null && position >= 0) {
                onItemClickListener.onItemClick(this, v, position);
            }
        });
        for (int id : childClickViewIds) {
            View child = holder.itemView.findViewById(id);
            if (child == null) {
                continue;
            }
            child.setOnClickListener(v -> {
                int position = holder.getBindingAdapterPosition() - headerCount();
                if (onItemChildClickListener != null && position >= 0) {
                    onItemChildClickListener.onItemChildClick(this, v, position);
                }
            });
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Only item holders bind, since header and empty rows are fixed views; because of the raw
        // cast, a holder registered for the wrong item class fails with a ClassCastException
        // inside convert.
        if (holder instanceof BaseHolder) {
            ((BaseHolder) holder).convert(data.get(position - headerCount()));
        }
    }

    /** The header and empty rows span the whole width of a grid. */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Only a GridLayoutManager set before the adapter is attached gets the full-width rule.
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager instanceof GridLayoutManager) {
            GridLayoutManager grid = (GridLayoutManager) manager;
            // The previous lookup is kept so that item rows keep the span sizes set before.
            GridLayoutManager.SpanSizeLookup lookup = grid.getSpanSizeLookup();
            grid.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int type = getItemViewType(position);
                    if (type == HEADER_VIEW || type == EMPTY_VIEW) {
                        return grid.getSpanCount();
                    }
                    return lookup.getSpanSize(position);
                }
            });
        }
    }

    private static View detached(View view) {
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        return view;
    }

    private static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
