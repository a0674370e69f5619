// Stand-in for UIWidget's RadiusViewDelegate (com.aries.ui.view.radius.delegate, not served by Maven Central).
package com.aries.ui.view.radius.delegate;

import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Draws its view's background as a shape: a fill colour and a 1dp stroke colour. */
public class RadiusViewDelegate {

    private final View view;
    private final GradientDrawable drawable = new GradientDrawable();
    private final int strokeWidth;

    public RadiusViewDelegate(View view) {
        this.view = view;
        this.strokeWidth = Math.max(1, Math.round(view.getResources().getDisplayMetrics().density));
    }

    public RadiusViewDelegate setBackgroundColor(int color) {
        drawable.setColor(color);
        view.setBackground(drawable);
        return this;
    }

    public RadiusViewDelegate setStrokeColor(int color) {
        drawable.setStroke(strokeWidth, color);
        view.setBackground(drawable);
        return this;
    }
}
