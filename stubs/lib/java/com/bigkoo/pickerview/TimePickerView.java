// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview, not served by Maven Central): the date picker.
package com.bigkoo.pickerview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.listener.CustomListener;

import java.util.Calendar;
import java.util.Date;

/**
 * Year, month and day wheels (the first three of the six {@code type} flags; the time-of-day
 * columns are not offered), starting at the builder's date; the year wheel spans the range and the
 * chosen date is kept inside it.
 */
public class TimePickerView extends BasePickerView {

    public interface OnTimeSelectListener {
        void onTimeSelect(Date date, View v);
    }

    private final OnTimeSelectListener listener;
    private final Calendar startDate;
    private final Calendar endDate;
    private NumberPicker year;
    private NumberPicker month;
    private NumberPicker day;

    private TimePickerView(Builder b) {
        super(b.context, b.decorView, b.layoutRes, b.customListener, b.bgColor, b.contentSize,
                b.textColorCenter, b.dividerColor);
        listener = b.listener;
        startDate = b.startDate;
        endDate = b.endDate;
        Calendar date = b.date != null ? b.date : Calendar.getInstance();
        LinearLayout container = wheelContainer("timepicker");
        if (b.type[0]) {
            year = newWheel(container);
            year.setMinValue(startDate.get(Calendar.YEAR));
            year.setMaxValue(endDate.get(Calendar.YEAR));
            year.setFormatter(v -> v + "年");
            year.setValue(date.get(Calendar.YEAR));
            year.setOnValueChangedListener((p, o, n) -> fitDays());
        }
        if (b.type[1]) {
            month = newWheel(container);
            month.setFormatter(v -> v + "月");
            month.setMinValue(1);
            month.setMaxValue(12);
            month.setValue(date.get(Calendar.MONTH) + 1);
            month.setOnValueChangedListener((p, o, n) -> fitDays());
        }
        if (b.type[2]) {
            day = newWheel(container);
            day.setFormatter(v -> v + "日");
            day.setMinValue(1);
            fitDays();
            day.setValue(date.get(Calendar.DAY_OF_MONTH));
        }
    }

    /** The chosen day of the chosen year and month, the day kept within the month. */
    private Calendar chosen() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year != null ? year.getValue() : Calendar.getInstance().get(Calendar.YEAR),
                month != null ? month.getValue() - 1 : 0, 1);
        if (day != null) {
            c.set(Calendar.DAY_OF_MONTH, Math.min(day.getValue(), c.getActualMaximum(Calendar.DAY_OF_MONTH)));
        }
        return c;
    }

    /** The day wheel offers the days of the chosen month. */
    private void fitDays() {
        if (day != null) {
            day.setMaxValue(chosen().getActualMaximum(Calendar.DAY_OF_MONTH));
        }
    }

    /** Hands the chosen date, kept within the range, to the listener. */
    @Override
    public void returnData() {
        Calendar c = chosen();
        if (c.before(startDate)) c = startDate;
        if (c.after(endDate)) c = endDate;
        listener.onTimeSelect(c.getTime(), null);
    }

    public static class Builder {
        private final Context context;
        private final OnTimeSelectListener listener;
        private boolean[] type = {true, true, true, true, true, true};
        private Calendar date;
        private Calendar startDate;
        private Calendar endDate;
        private int dividerColor = 0xFFD5D5D5;
        private int contentSize = 18;
        private int bgColor = 0xFFFFFFFF;
        private int textColorCenter = 0xFF2A2A2A;
        private ViewGroup decorView;
        private int layoutRes;
        private CustomListener customListener;

        public Builder(Context context, OnTimeSelectListener listener) {
            this.context = context;
            this.listener = listener;
            startDate = Calendar.getInstance();
            startDate.set(1900, 0, 1);
            endDate = Calendar.getInstance();
            endDate.set(2100, 11, 31);
        }

        /** The custom layout has no title view, so the title text has nothing to show in. */
        public Builder setTitleText(String text) {
            return this;
        }

        public Builder setType(boolean[] type) {
            this.type = type;
            return this;
        }

        public Builder setDate(Calendar date) {
            this.date = date;
            return this;
        }

        public Builder setRangDate(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setDividerColor(int color) {
            dividerColor = color;
            return this;
        }

        public Builder setContentSize(int sp) {
            contentSize = sp;
            return this;
        }

        public Builder setBgColor(int color) {
            bgColor = color;
            return this;
        }

        /** The custom layout has no title bar to colour. */
        public Builder setTitleBgColor(int color) {
            return this;
        }

        public Builder setTextColorCenter(int color) {
            textColorCenter = color;
            return this;
        }

        /** The platform wheel draws every row in one colour, the centre colour. */
        public Builder setTextColorOut(int color) {
            return this;
        }

        /** Each row carries its unit (年, 月, 日), which is the non-centred label form. */
        public Builder isCenterLabel(boolean centerLabel) {
            return this;
        }

        public Builder setDecorView(ViewGroup decorView) {
            this.decorView = decorView;
            return this;
        }

        public Builder setLayoutRes(int layoutRes, CustomListener customListener) {
            this.layoutRes = layoutRes;
            this.customListener = customListener;
            return this;
        }

        public TimePickerView build() {
            return new TimePickerView(this);
        }
    }
}
