// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names.
package com.github.mikephil.charting.animation;

/**
 * Holds the two animation phases of a chart, from 0 (nothing shown) to 1 (all shown). An
 * ObjectAnimator drives them through setPhaseX / setPhaseY.
 */
public class ChartAnimator {

    protected float mPhaseY = 1f;
    protected float mPhaseX = 1f;

    public float getPhaseY() {
        return mPhaseY;
    }

    public void setPhaseY(float phase) {
        mPhaseY = Math.max(0f, Math.min(1f, phase));
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public void setPhaseX(float phase) {
        mPhaseX = Math.max(0f, Math.min(1f, phase));
    }
}
