// Stand-in for SmartRefreshLayout 1.1 (com.scwang.smartrefresh, not served by Maven Central): a refresh header.
package com.scwang.smartrefresh.layout.api;

import android.view.View;

/** The view shown at the top of the layout while it refreshes. */
public interface RefreshHeader {
    View getView();
}
