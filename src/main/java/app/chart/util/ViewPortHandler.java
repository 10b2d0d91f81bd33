package app.chart.util;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.view.View;

/**
 * Holds the content rectangle and the touch matrix, and keeps that matrix's scale and translation
 * within the configured limits.
 */
public class ViewPortHandler {

    /**
     * used for storing the current pan distance
     */
    public final Matrix matrixTouch = new Matrix();

    /**
     * this rectangle defines the area in which graph values can be drawn
     */
    public RectF contentRect = new RectF();

    public float offsetLeft = 0.0f, chartHeight = 0.0f;

    /**
     * the minimum scale factor along the Y-axis
     */
    public float minScaleY = 1f;

    /**
     * the maximum scale factor along the Y-axis
     */
    public float maxScaleY = Float.MAX_VALUE;

    /**
     * the minimum scale factor along the X-axis
     */
    public float minScaleX = 1f;

    /**
     * the maximum scale factor along the X-axis
     */
    public float maxScaleX = Float.MAX_VALUE;

    /**
     * the current scale factor along the X-axis
     */
    public float scaleX = 1f;

    /**
     * the current scale factor along the Y-axis
     */
    public float scaleY = 1f;

    /**
     * the translation distance along the X-axis
     */
    public float transX = 0f;

    /**
     * the extra translation allowed along the X-axis
     */
    public float maxTransX = 0f;

    /**
     * the extra translation allowed along the Y-axis
     */
    public float maxTransY = 0f;

    public Matrix tempMatrix = new Matrix();

    /**
     * temporary buffer used for matrix calculations
     */
    public final float[] matrixValues = new float[9];

    public final boolean isInBoundsX(float x) {
        return isInBoundsLeft(x) && isInBoundsRight(x);
    }

    /**
     * Returns true if the given y lies below the top content border.
     *
     * @param t
     * @return
     */
    public final boolean isInBoundsTop(float t) {
        return contentRect.top <= t;
    }

    /**
     * Returns true if the given y lies above the bottom content border.
     *
     * @param t
     * @return
     */
    public final boolean isInBoundsBottom(float t) {
        // Truncates t toward zero to two decimals first, so 760.009 counts as inside a bottom of
        // 760. Values beyond about 2.1e7 saturate the int cast.
        return contentRect.bottom >= ((int) (t * 100)) / 100f;
    }

    public final boolean isInBoundsLeft(float x) {
        // One pixel of tolerance: with left 40, an x of 39 is still in bounds.
        return contentRect.left <= x + 1;
    }

    public final boolean isInBoundsRight(float x) {
        // Truncation plus one pixel of tolerance: with right 500, x 501.009 becomes 501.0 minus 1
        // and still counts as inside.
        return ((int) (x * 100)) / 100f - 1 <= contentRect.right;
    }

    /**
     * limits the scale and translation of the given matrix
     *
     * @param m
     */
    public final void limitTransAndScale(Matrix m, RectF content) {
        // Only scale and translation are clamped. Skew and perspective entries are written back as
        // read.
        m.getValues(matrixValues);

        final float curTransX = matrixValues[Matrix.MTRANS_X];
        final float curScaleX = matrixValues[Matrix.MSCALE_X];

        final float curTransY = matrixValues[Matrix.MTRANS_Y];
        final float curScaleY = matrixValues[Matrix.MSCALE_Y];

        // Max is applied last, so maxScale wins if it is set below minScale.
        scaleX = Math.min(Math.max(minScaleX, curScaleX), maxScaleX);
        scaleY = Math.min(Math.max(minScaleY, curScaleY), maxScaleY);

        float width = 0, height = 0;

        // A null content rectangle leaves width and height at 0, limiting translation to plus or
        // minus the extra allowance.
        if (content != null) {
            width = content.width();
            height = content.height();
        }

        // With width 300 and scaleX 2 this is -300, so transX stays between -300 minus the
        // allowance and the allowance.
        float maxTransX = -width * (scaleX - 1f);
        transX = Math.min(Math.max(curTransX, maxTransX - this.maxTransX), this.maxTransX);

        // Positive because the Y axis is flipped: height 200 at scaleY 2 lets newTransY run from
        // minus the allowance up to 200 plus it.
        float maxTransY = (height * (scaleY - 1f));
        float newTransY = Math.max(Math.min(curTransY, maxTransY + this.maxTransY), -this.maxTransY);

        // Only the X translation is kept in a field. The Y translation lives in the matrix alone.
        matrixValues[Matrix.MTRANS_X] = transX;
        matrixValues[Matrix.MSCALE_X] = scaleX;
        matrixValues[Matrix.MTRANS_Y] = newTransY;
        matrixValues[Matrix.MSCALE_Y] = scaleY;

        m.setValues(matrixValues);
    }

    public final float getOffsetBottom() {
        return chartHeight - contentRect.bottom;
    }

    public final boolean hasValidYScale() {
        // True only when scaleY is at or below minScaleY and minScaleY is at most 1.
        return !(scaleY > minScaleY) && !(minScaleY > 1f);
    }

    public final boolean hasValidXScale() {
        return !(scaleX > minScaleX) && !(minScaleX > 1f);
    }

    public final void refresh(Matrix newMatrix, View chart, boolean invalidate) {

        // Clamps a copy, then writes it back so the caller's matrix matches matrixTouch. chart is
        // only dereferenced when invalidate is true.
        matrixTouch.set(newMatrix);

        // make sure scale and translation are within their bounds
        limitTransAndScale(matrixTouch, contentRect);

        if (invalidate) {
            chart.invalidate();
        }

        newMatrix.set(matrixTouch);
    }

    public final float getContentWidth() {
        return contentRect.width();
    }

    public final boolean isInBoundsY(float y) {
        return isInBoundsTop(y) && isInBoundsBottom(y);
    }

}
