// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh, not served by Maven Central): the layout's interface.
package com.scwang.smartrefresh.layout.api;

/** What the listeners get back: the layout that is refreshing or loading. */
public interface RefreshLayout {
    RefreshLayout finishRefresh();

    RefreshLayout finishLoadMore();
}
