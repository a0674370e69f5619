// Stand-in for Android-PickerView 3.x (com.bigkoo.pickerview, not served by Maven Central): the text of an option.
package com.bigkoo.pickerview.model;

/** An option that gives its own text to the wheel; other options show toString(). */
public interface IPickerViewData {
    String getPickerViewText();
}
