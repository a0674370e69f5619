// Stand-in for UIWidget's RadiusEditText (com.aries.ui.view.radius, not served by Maven Central).
package com.aries.ui.view.radius;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** An edit text; the app uses only its EditText members so far. */
public class RadiusEditText extends AppCompatEditText {

    public RadiusEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
