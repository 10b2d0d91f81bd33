package app.chart.util;

import android.graphics.Matrix;
import android.graphics.Path;

/**
 * Transformer class that contains all matrices and is responsible for
 * transforming values into pixels on the screen and backwards.
 *
 */
public class Transformer {

    /**
     * matrix for handling the offsets of the content area
     */
    public Matrix valueToPixelMatrix = new Matrix();

    /**
     * matrix to map the values to the screen pixels
     */
    public Matrix offsetMatrix = new Matrix();

    /**
     * buffer matrix for the inverse transformation
     */
    public Matrix pixelToValueMatrix = new Matrix();

    public Matrix tempMatrix2 = new Matrix();

    /**
     * Shared scratch array. getValuesForPixelInto and getPixelForValues both overwrite it, so they
     * must not run concurrently on one instance.
     */
    public float[] pointBuffer = new float[2];
    public float[] singlePointBuffer = new float[1];

    public ViewPortHandler viewPortHandler;

    public Transformer(ViewPortHandler viewPortHandler) {
        new Matrix();
        this.viewPortHandler = viewPortHandler;
    }

    /**
     * Transforms the given pixel coordinates into chart values, in place.
     *
     * @param pts
     */
    public final void pixelsToValues(float[] pts) {

        // invert each transformation in reverse order
        Matrix tmp = pixelToValueMatrix;

        // Starting from identity means a non-invertible valueToPixelMatrix leaves the points
        // unchanged in this first step, because Matrix.invert ignores its target on failure.
        tmp.reset();

        valueToPixelMatrix.invert(tmp);

        tmp.mapPoints(pts);

        viewPortHandler.matrixTouch.invert(tmp);

        tmp.mapPoints(pts);

        offsetMatrix.invert(tmp);

        tmp.mapPoints(pts);
    }

    /**
     * Transforms the given chart values into pixel coordinates, in place.
     *
     * @param pts
     */
    public final void valuesToPixels(float[] pts) {
        // The order offset, touch, then value-to-pixel must match transformPath, and
        // pixelsToValues must undo it in reverse.
        offsetMatrix.mapPoints(pts);
        viewPortHandler.matrixTouch.mapPoints(pts);
        valueToPixelMatrix.mapPoints(pts);
    }

    public void prepareValueToPixelMatrix() {
        valueToPixelMatrix.reset();

        // Puts the origin at the content's bottom-left corner. With chartHeight 800 and bottom
        // 760, the offset bottom is 40, so y shifts by 760.
        valueToPixelMatrix.postTranslate(viewPortHandler.contentRect.left,
                viewPortHandler.chartHeight - viewPortHandler.getOffsetBottom());
    }

    /**
     * Prepares the matrix that maps the given value range onto the content area.
     */
    public final void prepareMatrixOffset(float originX, float rangeX, float rangeY, float originY) {
        // Pixels per value unit, e.g. 300px over rangeX 10 gives 30. A zero range yields an
        // infinite scale, which is reset to 0 below.
        float scaleX = (viewPortHandler.getContentWidth() / rangeX);
        float scaleY = (viewPortHandler.contentRect.height() / rangeY);

        if (Float.isInfinite(scaleX))
            scaleX = 0;
        if (Float.isInfinite(scaleY))
            scaleY = 0;

        offsetMatrix.reset();

        // The parameters arrive as originX, rangeX, rangeY, originY, so the Y origin is passed
        // last.
        offsetMatrix.postTranslate(-originX, -originY);
        // Translation runs before scaling. The negative Y scale flips the axis: with originY 5,
        // rangeY 10 and a 200px height, value 15 maps to -200, and bottom 760 then puts it at the
        // top, 560.
        offsetMatrix.postScale(scaleX, -scaleY);
    }

    /**
     * Transform a path with all the given matrices.
     *
     * @param path
     */
    public final void transformPath(Path path) {
        path.transform(offsetMatrix);
        path.transform(viewPortHandler.matrixTouch);
        path.transform(valueToPixelMatrix);
    }

    // querying the transformation

    /**
     * Returns the chart values at the given pixel position.
     */
    public final PointD getValuesForPixel(float x, float y) {
        // The result comes from the PointD pool and can be returned with PointD.recycle.
        PointD pt = PointD.obtain(0, 0);
        getValuesForPixelInto(x, y, pt);
        return pt;
    }

    public final void getValuesForPixelInto(float x, float y, PointD outputPoint) {
        pointBuffer[0] = x;
        pointBuffer[1] = y;
        pixelsToValues(pointBuffer);
        outputPoint.x = pointBuffer[0];
        outputPoint.y = pointBuffer[1];
    }

    /**
     * Returns the pixel position of the given chart values (encapsulated in a
     * PointD). This is the opposite method to getValuesForPixel(...).
     *
     * @param x
     * @param y
     * @return
     */
    public final PointD getPixelForValues(float x, float y) {

        pointBuffer[0] = x;
        pointBuffer[1] = y;

        valuesToPixels(pointBuffer);

        // A fresh pooled PointD, with the float results widened to double.
        return PointD.obtain(pointBuffer[0], pointBuffer[1]);
    }

}
