// Stand-in for SmartRefreshHeader 1.1's MaterialHeader (com.scwang.smartrefresh.header, not served by Maven Central).
package com.scwang.smartrefresh.header;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.scwang.smartrefresh.layout.api.RefreshHeader;

/** A spinning circle shown while the layout refreshes. */
public class MaterialHeader extends ProgressBar implements RefreshHeader {
    public MaterialHeader(Context context) {
        super(context);
    }

    @Override
    public View getView() {
        return this;
    }
}
