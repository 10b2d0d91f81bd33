// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.ValueFormatter;

import java.text.DecimalFormat;

/** Range, labels and label formatting of one chart axis. */
public abstract class AxisBase extends ComponentBase {

    protected ValueFormatter mAxisValueFormatter;
    protected int mLabelCount = 6;
    protected boolean mForceLabels = false;
    protected float mGranularity = 1f;
    protected boolean mGranularityEnabled = false;
    protected boolean mCustomAxisMin = false, mCustomAxisMax = false;
    public float mAxisMinimum = 0f, mAxisMaximum = 0f, mAxisRange = 0f;
    /** Values where labels and grid lines go, from the last calculate(). */
    public float[] mEntries = new float[0];
    /** Decimals of the default labels, from the label interval. */
    public int mDecimals;

    public void setValueFormatter(ValueFormatter f) {
        mAxisValueFormatter = f;
    }

    public ValueFormatter getValueFormatter() {
        // With no formatter set, this builds a fresh formatter from the current decimals on every
        // call and never stores it; the library instead keeps a DefaultAxisValueFormatter in the
        // field and reuses it while the decimal count is unchanged.
        if (mAxisValueFormatter == null) {
            final int decimals = mDecimals;
            return new ValueFormatter() {
                @Override
                public String getFormattedValue(float value) {
                    StringBuilder pattern = new StringBuilder("###,###,###,##0");
                    for (int i = 0; i < decimals; i++) pattern.append(i == 0 ? ".0" : "0");
                    return new DecimalFormat(pattern.toString()).format(value);
                }
            };
        }
        return mAxisValueFormatter;
    }

    /** Number of labels (kept between 2 and 25); with force, exactly that many, evenly spaced. */
    public void setLabelCount(int count, boolean force) {
        mLabelCount = Math.max(2, Math.min(25, count));
        mForceLabels = force;
    }

    public void setAxisMaximum(float max) {
        mCustomAxisMax = true;
        mAxisMaximum = max;
        mAxisRange = Math.abs(max - mAxisMinimum);
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
        mAxisRange = Math.abs(mAxisMaximum - min);
    }

    /** Smallest step between two labels. */
    public void setGranularity(float granularity) {
        mGranularity = granularity;
        mGranularityEnabled = true;
    }

    public void setGranularityEnabled(boolean enabled) {
        mGranularityEnabled = enabled;
    }

    /**
     * Sets the range from the data bounds (unless fixed by setAxisMinimum / setAxisMaximum, with
     * the given share of the range added as space below and above), then the label values.
     */
    public void calculate(float dataMin, float dataMax, float spacePercent) {
        float min = mCustomAxisMin ? mAxisMinimum : dataMin;
        float max = mCustomAxisMax ? mAxisMaximum : dataMax;
        if (Math.abs(max - min) == 0f) {
            max = max + 1f;
            min = min - 1f;
        }
        float range = Math.abs(max - min);
        mAxisMinimum = mCustomAxisMin ? mAxisMinimum : min - range / 100f * spacePercent;
        mAxisMaximum = mCustomAxisMax ? mAxisMaximum : max + range / 100f * spacePercent;
        mAxisRange = Math.abs(mAxisMaximum - mAxisMinimum);
        computeEntries();
    }

    private void computeEntries() {
        double range = mAxisRange;
        if (range <= 0 || Double.isInfinite(range)) {
            mEntries = new float[0];
            return;
        }
        double interval = roundToNextSignificant(range / mLabelCount);
        if (mGranularityEnabled && interval < mGranularity) interval = mGranularity;
        double magnitude = roundToNextSignificant(Math.pow(10, (int) Math.log10(interval)));
        if ((int) (interval / magnitude) > 5 && Math.floor(10 * magnitude) != 0.0) interval = Math.floor(10 * magnitude);
        if (mForceLabels) {
            interval = range / (mLabelCount - 1);
            mEntries = new float[mLabelCount];
            for (int i = 0; i < mLabelCount; i++) mEntries[i] = (float) (mAxisMinimum + i * interval);
        } else {
            double first = Math.ceil(mAxisMinimum / interval) * interval;
            double last = Math.floor(mAxisMaximum / interval) * interval;
            int n = last < first ? 0 : (int) Math.round((last - first) / interval) + 1;
            mEntries = new float[n];
            for (int i = 0; i < n; i++) {
                mEntries[i] = (float) (first + i * interval);
                if (mEntries[i] == 0f) mEntries[i] = 0f;   // no "-0" label
            }
        }
        mDecimals = interval < 1 ? (int) Math.ceil(-Math.log10(interval)) : 0;
    }

    private static double roundToNextSignificant(double number) {
        if (Double.isInfinite(number) || Double.isNaN(number) || number == 0.0) return 0;
        float d = (float) Math.ceil((float) Math.log10(number < 0 ? -number : number));
        int pw = 1 - (int) d;
        float magnitude = (float) Math.pow(10, pw);
        long shifted = Math.round(number * magnitude);
        return shifted / magnitude;
    }
}
