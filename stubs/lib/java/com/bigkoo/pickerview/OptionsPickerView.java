// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview, not served by Maven Central): the linked options picker.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;
import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * Three linked wheels: the second lists the children of the first's choice, the third those of
 * the second's. An option shows {@link IPickerViewData#getPickerViewText()} or else toString().
 */
public class OptionsPickerView<T> extends BasePickerView {

    public interface OnOptionsSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }

    private final OnOptionsSelectListener listener;
    private final NumberPicker wheel1;
    private final NumberPicker wheel2;
    private final NumberPicker wheel3;
    private List<T> items1;
    private List<List<T>> items2;
    private List<List<List<T>>> items3;

    private OptionsPickerView(Builder b) {
        // Background, text size, centre colour and divider colour are fixed here; the library's
        // options builder lets the caller set each of them.
        super(b.context, null, b.layoutRes, b.customListener, 0xFFFFFFFF, 18, 0xFF2A2A2A, 0xFFD5D5D5);
        listener = b.listener;
        LinearLayout container = wheelContainer("optionspicker");
        // The wheels are the platform's NumberPicker rather than the library's own wheel view, so
        // the library's wheel look (outer text colour, line spacing, cyclic rows) is not offered.
        wheel1 = newWheel(container);
        wheel2 = newWheel(container);
        wheel3 = newWheel(container);
        wheel1.setOnValueChangedListener((p, o, n) -> {
            fill(wheel2, items2 != null ? items2.get(n) : null);
            fill(wheel3, items3 != null ? items3.get(n).get(0) : null);
        });
        wheel2.setOnValueChangedListener((p, o, n) ->
                fill(wheel3, items3 != null ? items3.get(wheel1.getValue()).get(n) : null));
    }

    public void setPicker(List<T> options1Items, List<List<T>> options2Items, List<List<List<T>>> options3Items) {
        items1 = options1Items;
        items2 = options2Items;
        items3 = options3Items;
        fill(wheel1, items1);
        fill(wheel2, items2 != null ? items2.get(0) : null);
        fill(wheel3, items3 != null ? items3.get(0).get(0) : null);
    }

    /** Puts the options' texts on a wheel, back at its first row; no options hide the wheel. */
    private void fill(NumberPicker wheel, List<T> items) {
        if (items == null || items.isEmpty()) {
            wheel.setVisibility(View.GONE);
            return;
        }
        String[] texts = new String[items.size()];
        for (int i = 0; i < texts.length; i++) {
            T item = items.get(i);
            texts[i] = item instanceof IPickerViewData ? ((IPickerViewData) item).getPickerViewText() : String.valueOf(item);
        }
        wheel.setVisibility(View.VISIBLE);
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(texts.length - 1);
        wheel.setDisplayedValues(texts);
        wheel.setValue(0);
    }

    @Override
    public void returnData() {
        listener.onOptionsSelect(wheel1.getValue(), wheel2.getValue(), wheel3.getValue(), null);
    }

    public static class Builder {
        private final Context context;
        private final OnOptionsSelectListener listener;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnOptionsSelectListener listener) {
            this.context = context;
            this.listener = listener;
        }

        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        @SuppressWarnings("rawtypes")
        public OptionsPickerView build() {
            return new OptionsPickerView(this);
        }
    }
}
