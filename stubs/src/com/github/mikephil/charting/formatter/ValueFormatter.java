// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names.
package com.github.mikephil.charting.formatter;

import java.text.DecimalFormat;

/** Turns a value into the text drawn for it. */
public abstract class ValueFormatter {

    /**
     * This rounds to a whole number with grouping separators, unlike the library, which returns
     * String.valueOf(value).
     */
    public String getFormattedValue(float value) {
        return new DecimalFormat("###,###,###,##0").format(value);
    }
}
