/*
 * Makes smoothScrollToPosition build a new LinearSmoothScroller on each call, whose offset and
 * speed come from this manager's fields, so setScrollType and setMillisecondsPerInch shape the
 * scrolls started after them.
 */
package com.sd02.dobhallv.adapter;

import android.content.Context;
import android.util.DisplayMetrics;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A linear layout whose smooth scroll stops with the target item in the middle of the list.
 * scrollType 0 centres the item; another value only brings it into view. The speed is
 * millisecondsPerInch.
 */
public class CenterLayoutManager extends LinearLayoutManager {

    private int scrollType;
    /**
     * Lower values scroll faster.
     */
    private float millisecondsPerInch = 25f;

    public CenterLayoutManager(Context context, int orientation, boolean reverseLayout) {
        super(context, orientation, reverseLayout);
    }

    public int getScrollType() {
        return scrollType;
    }

    public void setScrollType(int scrollType) {
        this.scrollType = scrollType;
    }

    public void setMillisecondsPerInch(float millisecondsPerInch) {
        this.millisecondsPerInch = millisecondsPerInch;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                // Non-zero types keep the library's edge-aligned fit.
                if (scrollType != 0) return super.calculateDtToFit(viewStart, viewEnd, boxStart, boxEnd, snapPreference);
                // Puts the view's centre on the box's centre: a box of 0..1000 and a view at
                // 100..300 give 500 − 200 = 300 px.
                return (boxStart + (boxEnd - boxStart) / 2) - (viewStart + (viewEnd - viewStart) / 2);
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // Milliseconds per pixel: 25 at 400 dpi gives 0.0625, about 62.5 ms for 1000 px.
                return millisecondsPerInch / displayMetrics.densityDpi;
            }
        };
        // The scroll runs until the item at this adapter position is laid out and then fitted.
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
