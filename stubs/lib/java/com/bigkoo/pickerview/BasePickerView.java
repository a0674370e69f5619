// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview, not served by Maven Central): the picker's frame.
package com.bigkoo.pickerview;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;

/**
 * Inflates the caller's layout into a dimmed overlay over the given decor view (the activity's
 * content when null), shown at the bottom on {@link #show()} and removed on {@link #dismiss()}.
 * The layout names a LinearLayout (id {@code timepicker} or {@code optionspicker}) that receives
 * the wheels.
 */
public abstract class BasePickerView {

    protected final Context context;
    private final ViewGroup decorView;
    private final FrameLayout rootView;
    protected final View contentView;
    private final int textSizeSp;
    private final int textColorCenter;
    private final int dividerColor;

    BasePickerView(Context context, ViewGroup decorView, int layoutRes, CustomListener customListener,
                   int bgColor, int textSizeSp, int textColorCenter, int dividerColor) {
        this.context = context;
        this.decorView = decorView != null ? decorView
                : (ViewGroup) ((Activity) context).findViewById(android.R.id.content);
        this.textSizeSp = textSizeSp;
        this.textColorCenter = textColorCenter;
        this.dividerColor = dividerColor;
        rootView = new FrameLayout(context);
        rootView.setBackgroundColor(0x60000000);
        rootView.setClickable(true);
        contentView = LayoutInflater.from(context).inflate(layoutRes, rootView, false);
        contentView.setBackgroundColor(bgColor);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
        rootView.addView(contentView, params);
        if (customListener != null) {
            customListener.customLayout(contentView);
        }
    }

    /** The wheel container of the caller's layout, found by its id name. */
    protected LinearLayout wheelContainer(String idName) {
        int id = context.getResources().getIdentifier(idName, "id", context.getPackageName());
        return contentView.findViewById(id);
    }

    /** A wheel styled from the builder's text size, centre colour and divider colour. */
    protected NumberPicker newWheel(LinearLayout container) {
        NumberPicker wheel = new NumberPicker(context);
        wheel.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSizeSp,
                context.getResources().getDisplayMetrics()));
        wheel.setTextColor(textColorCenter);
        if (Color.alpha(dividerColor) == 0) {
            wheel.setSelectionDividerHeight(0);
        }
        wheel.setWrapSelectorWheel(false);
        container.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    public void show() {
        if (rootView.getParent() == null) {
            decorView.addView(rootView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void dismiss() {
        if (rootView.getParent() != null) {
            decorView.removeView(rootView);
        }
    }

    /** Hands the wheels' current values to the selection listener. */
    public abstract void returnData();
}
