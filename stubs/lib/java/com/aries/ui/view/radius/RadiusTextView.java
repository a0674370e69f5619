// Stand-in for UIWidget's RadiusTextView (com.aries.ui.view.radius, not served by Maven Central).
package com.aries.ui.view.radius;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/** A text view; the app uses only its TextView members so far. */
public class RadiusTextView extends AppCompatTextView {

    public RadiusTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
