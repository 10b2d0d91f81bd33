// Stands in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves: a
// small working replacement with only what the app calls, under the library's own names. It draws
// the lines on the view's canvas; value-to-pixel mapping and the drag / pinch limits reuse the
// app's own copies of the library's helpers (app.chart.util Transformer and ViewPortHandler).
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.text.DecimalFormat;

import app.chart.util.Transformer;
import app.chart.util.ViewPortHandler;

/**
 * A line chart: left axis with labels and grid, x axis labels (turned if asked), one line per data
 * set with optional fill, points and their values, the description and a legend. The phases of
 * getAnimator() reveal the lines; a drag moves and a pinch zooms the content when enabled.
 */
public class LineChart extends View {

    private static final int NONE = 0, DRAG = 1, ZOOM = 2;

    protected LineData mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();
    protected Description mDescription = new Description();
    protected final ChartAnimator mAnimator = new ChartAnimator();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final Transformer mTransformer = new Transformer(mViewPortHandler);
    private boolean mDragEnabled = true, mScaleEnabled = true;

    private final float dp;
    private final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] mPoint = new float[2];

    private final Matrix mSavedMatrix = new Matrix();
    private int mTouchMode = NONE;
    private float mStartX, mStartY, mStartDist, mMidX, mMidY;

    /**
     * Only the constructor used when inflating from a layout is offered, whereas MPAndroidChart's
     * LineChart also has one taking just a Context and one taking a style attribute.
     */
    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        dp = getResources().getDisplayMetrics().density;
        mLabelPaint.setColor(Color.BLACK);
        mLabelPaint.setTextSize(10f * dp);
        mGridPaint.setColor(Color.GRAY);
        mGridPaint.setStrokeWidth(1f);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mFillPaint.setStyle(Paint.Style.FILL);
        mValuePaint.setColor(Color.BLACK);
        mValuePaint.setTextSize(9f * dp);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public void setData(LineData data) {
        mData = data;
        invalidate();
    }

    public void setDescription(Description desc) {
        mDescription = desc;
        invalidate();
    }

    public void setDragEnabled(boolean enabled) {
        mDragEnabled = enabled;
    }

    public void setScaleEnabled(boolean enabled) {
        mScaleEnabled = enabled;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getEntryCount() == 0) {
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText("No chart data available.", getWidth() / 2f, getHeight() / 2f, mLabelPaint);
            return;
        }
        mXAxis.calculate(mData.getXMin(), mData.getXMax(), 0f);
        mAxisLeft.calculate(mData.getYMin(), mData.getYMax(), 10f);
        calculateOffsets();

        drawGridAndYLabels(canvas);
        int save = canvas.save();
        canvas.clipRect(mViewPortHandler.contentRect);
        for (ILineDataSet set : mData.getDataSets()) drawDataSet(canvas, set);
        canvas.restoreToCount(save);
        for (ILineDataSet set : mData.getDataSets()) drawPointsAndValues(canvas, set);
        drawXLabels(canvas);
        drawDescriptionAndLegend(canvas);
    }

    /** Content rectangle: room for the y labels on the left, the x labels and the legend below. */
    private void calculateOffsets() {
        float min = 15f * dp;
        float left = min, bottom = min, top = min, right = min;
        if (mAxisLeft.isEnabled()) {
            float widest = 0;
            for (float v : mAxisLeft.mEntries)
                widest = Math.max(widest, mLabelPaint.measureText(mAxisLeft.getValueFormatter().getFormattedValue(v)));
            left = Math.max(min, widest + 10f * dp);
        }
        if (mAxisRight.isEnabled()) right = left;
        else if (mXAxis.isEnabled()) right = Math.max(min, xLabelsHalfWidth());
        float labelsHeight = mXAxis.isEnabled() ? xLabelsHeight() + 5f * dp : 0f;
        if (mXAxis.getPosition() == XAxis.XAxisPosition.TOP) top = Math.max(min, labelsHeight);
        else bottom = Math.max(min, labelsHeight);
        bottom += mLabelPaint.getTextSize() + 6f * dp;     // legend
        mViewPortHandler.chartHeight = getHeight();
        mViewPortHandler.contentRect.set(left, top, getWidth() - right, getHeight() - bottom);
        mViewPortHandler.refresh(new Matrix(mViewPortHandler.matrixTouch), this, false);
        mTransformer.prepareMatrixOffset(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mTransformer.prepareValueToPixelMatrix();
    }

    private float xLabelsHalfWidth() {
        float w = 0;
        for (float v : mXAxis.mEntries)
            w = Math.max(w, mLabelPaint.measureText(mXAxis.getValueFormatter().getFormattedValue(v)));
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        double a = Math.toRadians(mXAxis.getLabelRotationAngle());
        return (float) (Math.abs(w / 2f * Math.cos(a)) + Math.abs((fm.descent - fm.ascent) / 2f * Math.sin(a))) + 5f * dp;
    }

    private float xLabelsHeight() {
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        float h = fm.descent - fm.ascent, w = 0;
        for (float v : mXAxis.mEntries)
            w = Math.max(w, mLabelPaint.measureText(mXAxis.getValueFormatter().getFormattedValue(v)));
        double a = Math.toRadians(mXAxis.getLabelRotationAngle());
        return (float) (Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)));
    }

    private void toPixels(float x, float y) {
        mPoint[0] = x;
        mPoint[1] = y;
        mTransformer.valuesToPixels(mPoint);
    }

    private void drawGridAndYLabels(Canvas canvas) {
        float left = mViewPortHandler.contentRect.left, right = mViewPortHandler.contentRect.right;
        float top = mViewPortHandler.contentRect.top, bottom = mViewPortHandler.contentRect.bottom;
        mLabelPaint.setTextAlign(Paint.Align.RIGHT);
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        for (float v : mAxisLeft.mEntries) {
            toPixels(0f, v);
            if (!mViewPortHandler.isInBoundsY(mPoint[1])) continue;
            canvas.drawLine(left, mPoint[1], right, mPoint[1], mGridPaint);
            if (mAxisLeft.isEnabled())
                canvas.drawText(mAxisLeft.getValueFormatter().getFormattedValue(v), left - 5f * dp,
                        mPoint[1] - (fm.ascent + fm.descent) / 2f, mLabelPaint);
        }
        for (float v : mXAxis.mEntries) {
            toPixels(v, 0f);
            if (mViewPortHandler.isInBoundsX(mPoint[0])) canvas.drawLine(mPoint[0], top, mPoint[0], bottom, mGridPaint);
        }
        canvas.drawLine(left, bottom, right, bottom, mGridPaint);
        if (mAxisLeft.isEnabled()) canvas.drawLine(left, top, left, bottom, mGridPaint);
        // The right axis only adds a border line here and never draws its labels, whereas an
        // enabled right axis in the library labels its values.
        if (mAxisRight.isEnabled()) canvas.drawLine(right, top, right, bottom, mGridPaint);
    }

    /** Index of the last entry shown at the current x phase. */
    private int lastShown(ILineDataSet set) {
        return Math.max(0, Math.min(set.getEntryCount() - 1, (int) ((set.getEntryCount() - 1) * mAnimator.getPhaseX())));
    }

    /** Pixel positions of the entries shown, at the current phases. */
    private float[][] pixels(ILineDataSet set, int last) {
        float[] xs = new float[last + 1], ys = new float[last + 1];
        for (int i = 0; i <= last; i++) {
            Entry e = set.getEntryForIndex(i);
            toPixels(e.getX(), e.getY() * mAnimator.getPhaseY());
            xs[i] = mPoint[0];
            ys[i] = mPoint[1];
        }
        return new float[][]{xs, ys};
    }

    /** The line (its segments in the set's colours) and the fill under it. */
    private void drawDataSet(Canvas canvas, ILineDataSet set) {
        if (set.getEntryCount() == 0) return;
        int last = lastShown(set);
        float[][] px = pixels(set, last);
        float[] xs = px[0], ys = px[1];
        if (set.isDrawFilledEnabled() && last > 0) {
            toPixels(0f, mAxisLeft.mAxisMinimum);
            Path fill = new Path();
            fill.moveTo(xs[0], mPoint[1]);
            for (int i = 0; i <= last; i++) fill.lineTo(xs[i], ys[i]);
            fill.lineTo(xs[last], mPoint[1]);
            fill.close();
            // The fill colour and alpha are fixed here, whereas the library takes them from the
            // set's fill colour and fill alpha.
            mFillPaint.setColor(LineDataSet.DEFAULT_COLOR);
            mFillPaint.setAlpha(85);
            canvas.drawPath(fill, mFillPaint);
        }
        // Every line is 1 dp wide here, whereas the library draws each set with that set's own
        // line width.
        mLinePaint.setStrokeWidth(dp);
        for (int i = 0; i < last; i++) {
            mLinePaint.setColor(set.getColor(i));
            canvas.drawLine(xs[i], ys[i], xs[i + 1], ys[i + 1], mLinePaint);
        }
    }

    /** The points and their values, for the points inside the content area. */
    private void drawPointsAndValues(Canvas canvas, ILineDataSet set) {
        if (set.getEntryCount() == 0) return;
        int last = lastShown(set);
        float[][] px = pixels(set, last);
        float[] xs = px[0], ys = px[1];
        float radius = 4f * dp;
        // Values are always printed as whole numbers with digit grouping, whatever formatter the
        // set has, unlike the library, which formats them with the set's value formatter.
        DecimalFormat format = new DecimalFormat("###,###,###,##0");
        // Circles and values are drawn for every set, with circles always in the default colour,
        // whereas the library draws them only when the set enables circles or values and colours
        // the circles with the set's circle colours.
        for (int i = 0; i <= last; i++) {
            if (!mViewPortHandler.isInBoundsX(xs[i]) || !mViewPortHandler.isInBoundsY(ys[i])) continue;
            mFillPaint.setAlpha(255);
            mFillPaint.setColor(LineDataSet.DEFAULT_COLOR);
            canvas.drawCircle(xs[i], ys[i], radius, mFillPaint);
            mFillPaint.setColor(Color.WHITE);
            canvas.drawCircle(xs[i], ys[i], radius / 2f, mFillPaint);
            canvas.drawText(format.format(set.getEntryForIndex(i).getY()), xs[i], ys[i] - radius * 1.75f, mValuePaint);
        }
    }

    private void drawXLabels(Canvas canvas) {
        if (!mXAxis.isEnabled()) return;
        boolean top = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;
        float angle = mXAxis.getLabelRotationAngle();
        float edge = top ? mViewPortHandler.contentRect.top - 5f * dp : mViewPortHandler.contentRect.bottom + 5f * dp;
        Paint.FontMetrics fm = mLabelPaint.getFontMetrics();
        mLabelPaint.setTextAlign(Paint.Align.CENTER);
        for (float v : mXAxis.mEntries) {
            toPixels(v, 0f);
            if (!mViewPortHandler.isInBoundsX(mPoint[0])) continue;
            String label = mXAxis.getValueFormatter().getFormattedValue(v);
            float w = mLabelPaint.measureText(label), h = fm.descent - fm.ascent;
            double a = Math.toRadians(angle);
            float rotatedHeight = (float) (Math.abs(w * Math.sin(a)) + Math.abs(h * Math.cos(a)));
            // The turned label's box hangs from the axis, centred on the value.
            float cy = top ? edge - rotatedHeight / 2f : edge + rotatedHeight / 2f;
            int save = canvas.save();
            canvas.rotate(angle, mPoint[0], cy);
            canvas.drawText(label, mPoint[0], cy - (fm.ascent + fm.descent) / 2f, mLabelPaint);
            canvas.restoreToCount(save);
        }
    }

    private void drawDescriptionAndLegend(Canvas canvas) {
        float bottom = getHeight() - 3f * dp - mLabelPaint.getFontMetrics().descent;
        if (mDescription != null && mDescription.isEnabled() && mDescription.getText() != null) {
            Paint p = new Paint(mLabelPaint);
            p.setTextSize(8f * dp);
            p.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - 10f * dp, bottom, p);
        }
        float x = 5f * dp, box = 8f * dp;
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        for (ILineDataSet set : mData.getDataSets()) {
            if (set.getLabel() == null) continue;
            mFillPaint.setAlpha(255);
            mFillPaint.setColor(set.getColor(0));
            canvas.drawRect(x, bottom - box, x + box, bottom, mFillPaint);
            x += box + 4f * dp;
            canvas.drawText(set.getLabel(), x, bottom, mLabelPaint);
            x += mLabelPaint.measureText(set.getLabel()) + 10f * dp;
        }
    }

    /** One finger drags the content, two fingers zoom it (within the view port limits). */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only drag and pinch are handled here, whereas by default the library also highlights an
        // entry on a tap, zooms on a double tap and lets a fling glide on.
        if (mData == null || (!mDragEnabled && !mScaleEnabled)) return super.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startDrag(event.getX(), event.getY());
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() >= 2) {
                    mSavedMatrix.set(mViewPortHandler.matrixTouch);
                    mStartDist = spacing(event);
                    mMidX = (event.getX(0) + event.getX(1)) / 2f - mViewPortHandler.contentRect.left;
                    mMidY = (event.getY(0) + event.getY(1)) / 2f - mViewPortHandler.contentRect.bottom;
                    mTouchMode = mStartDist > 10f * dp ? ZOOM : NONE;
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                Matrix matrix = new Matrix(mSavedMatrix);
                if (mTouchMode == DRAG && mDragEnabled) {
                    matrix.postTranslate(event.getX() - mStartX, event.getY() - mStartY);
                    mViewPortHandler.refresh(matrix, this, true);
                } else if (mTouchMode == ZOOM && mScaleEnabled && event.getPointerCount() >= 2) {
                    float scale = spacing(event) / mStartDist;
                    // Both axes always scale by the same factor here, whereas the library, with
                    // pinch zoom off by default, scales only the axis along which the fingers are
                    // spread the most.
                    matrix.postScale(scale, scale, mMidX, mMidY);
                    mViewPortHandler.refresh(matrix, this, true);
                }
                return true;
            case MotionEvent.ACTION_POINTER_UP:
                int rest = event.getActionIndex() == 0 ? 1 : 0;
                startDrag(event.getX(rest), event.getY(rest));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchMode = NONE;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDrag(float x, float y) {
        mSavedMatrix.set(mViewPortHandler.matrixTouch);
        mStartX = x;
        mStartY = y;
        mTouchMode = DRAG;
    }

    private static float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1), y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
