// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names.
package com.github.mikephil.charting.components;

/** A part of a chart (axis, description) that can be switched off. */
public abstract class ComponentBase {

    protected boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
