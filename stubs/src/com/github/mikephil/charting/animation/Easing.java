// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names.
package com.github.mikephil.charting.animation;

import android.animation.TimeInterpolator;

/** Easing functions for the chart animations. */
public class Easing {

    /** Constant speed: the phase grows as fast as the time. */
    public static final TimeInterpolator Linear = input -> input;
}
