// Stand-in for UIWidget's RadiusLinearLayout (com.aries.ui.view.radius, not served by Maven Central).
package com.aries.ui.view.radius;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.aries.ui.view.radius.delegate.RadiusViewDelegate;

/** A layout with a shape background (see {@link #getDelegate()}). */
public class RadiusLinearLayout extends LinearLayout {

    public RadiusLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private RadiusViewDelegate delegate;

    /** Its background shape (fill and stroke colours). */
    public RadiusViewDelegate getDelegate() {
        if (delegate == null) delegate = new RadiusViewDelegate(this);
        return delegate;
    }
}
