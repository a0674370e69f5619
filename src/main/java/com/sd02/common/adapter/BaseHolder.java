package com.sd02.common.adapter;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.sd02.common.base.BaseV;

/**
 * One row of a {@link BaseAdapter}, showing items of the data type {@code T}. Subclasses keep the
 * {@code (ViewGroup)} constructor, through which the adapter builds them.
 */
public abstract class BaseHolder<T extends HolderData> extends RecyclerView.ViewHolder {

    /** The screen that owns the adapter. */
    public BaseV mBaseV;

    public BaseHolder(ViewGroup viewGroup, @LayoutRes int layoutId) {
        super(LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false));
    }

    public abstract void convert(T data);

    /** Draws this row again from its item. */
    public void refresh() {
        if (getBindingAdapter() != null && getBindingAdapterPosition() != RecyclerView.NO_POSITION) {
            getBindingAdapter().notifyItemChanged(getBindingAdapterPosition());
        }
    }
}
