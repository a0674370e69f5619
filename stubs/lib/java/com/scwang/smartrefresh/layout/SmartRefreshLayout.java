// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh, not served by Maven Central): pull to refresh, load more.
package com.scwang.smartrefresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

/**
 * Holds one content view. A downward drag of at least 64dp while the content is at its top
 * refreshes; an upward one while it is at its end loads more, and so does scrolling a RecyclerView
 * content to its end (auto load more). Each runs until its finish call. Load more is on once a
 * listener is set, unless {@link #setEnableLoadMore(boolean)} decided it.
 */
public class SmartRefreshLayout extends FrameLayout implements RefreshLayout {

    private boolean enableRefresh = true;
    private boolean enableLoadMore = false;
    private boolean manualLoadMore;
    private boolean refreshing;
    private boolean loading;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private final int touchSlop;
    private final float triggerDistance;
    private float downY;
    private boolean dragging;
    private RefreshHeader header;

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        triggerDistance = 64 * context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        View content = getChildCount() > 0 ? getChildAt(0) : null;
        if (content instanceof RecyclerView) {
            ((RecyclerView) content).addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    if (dy > 0 && !recyclerView.canScrollVertically(1)) {
                        startLoadMore();
                    }
                }
            });
        }
    }

    public RefreshLayout setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
        return this;
    }

    public RefreshLayout setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
        manualLoadMore = true;
        return this;
    }

    public RefreshLayout setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
        return this;
    }

    public RefreshLayout setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
        // A listener turns load more on, unless the caller has set it itself.
        enableLoadMore = enableLoadMore || (!manualLoadMore && listener != null);
        return this;
    }

    /** The view shown at the top while a refresh runs. */
    public RefreshLayout setRefreshHeader(RefreshHeader header) {
        if (this.header != null) removeView(this.header.getView());
        this.header = header;
        header.getView().setVisibility(View.GONE);
        addView(header.getView(), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER_HORIZONTAL));
        return this;
    }

    @Override
    public RefreshLayout finishRefresh() {
        refreshing = false;
        if (header != null) header.getView().setVisibility(View.GONE);
        return this;
    }

    /** Ends the refresh after {@code delayed} milliseconds. */
    public RefreshLayout finishRefresh(int delayed) {
        postDelayed(this::finishRefresh, delayed);
        return this;
    }

    @Override
    public RefreshLayout finishLoadMore() {
        loading = false;
        return this;
    }

    private void startRefresh() {
        if (!enableRefresh || refreshing || loading) return;
        refreshing = true;
        // The header only turns visible here; the library slides the header and content down with
        // the finger and animates them back.
        if (header != null) header.getView().setVisibility(View.VISIBLE);
        if (refreshListener != null) refreshListener.onRefresh(this);
    }

    private void startLoadMore() {
        if (!enableLoadMore || refreshing || loading) return;
        loading = true;
        if (loadMoreListener != null) loadMoreListener.onLoadMore(this);
    }

    private View content() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - downY;
                View content = content();
                boolean atTop = content == null || !content.canScrollVertically(-1);
                boolean atEnd = content == null || !content.canScrollVertically(1);
                if ((dy > touchSlop && atTop && enableRefresh) || (dy < -touchSlop && atEnd && enableLoadMore)) {
                    dragging = true;
                }
                break;
            }
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                return true;
            // Nothing moves while dragging in this stub; refresh or load more is chosen only from
            // the release distance, 64dp down or up, where the library follows the finger.
            case MotionEvent.ACTION_UP: {
                float dy = ev.getY() - downY;
                dragging = false;
                if (dy >= triggerDistance) startRefresh();
                else if (dy <= -triggerDistance) startLoadMore();
                return true;
            }
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
        }
        return dragging || super.onTouchEvent(ev);
    }
}
