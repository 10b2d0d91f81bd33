package app.chart.util;

/**
 * This class represents a point in the coordinate system (a point on a
 * plane with x- and y-coordinates). The coordinates are specified in
 * double precision.
 *
 */
public final class PointD extends InstancePool.Reusable {

    /**
     * x-coordinate of the point
     */
    public double x = 0;

    /**
     * y-coordinate of the point
     */
    public double y = 0;

    /**
     * this is the constructor that is used in the pool.
     */
    public PointD() {
    }

    @Override
    public String toString() {
        return "MPPointD, x: " + x + ", y: " + y;
    }

    /**
     * instanciate a PointD with a x and y value
     *
     * @param x
     * @param y
     * @return
     */
    public static PointD obtain(double x, double y) {
        // Reuses a pooled instance, so both coordinates are overwritten.
        PointD result = pool.get();
        result.x = x;
        result.y = y;
        return result;
    }

    /**
     * Returns the instance into the pool.
     */
    public static void recycle(PointD instance) {
        // A later obtain may hand this instance out again, so the caller must drop its reference.
        pool.recycle(instance);
    }

    @Override
    public InstancePool.Reusable newInstance() {
        return new PointD();
    }

    /**
     * Declared after the methods but still initialized before the static block below, since static
     * initializers run in textual order.
     */
    public static InstancePool<PointD> pool = InstancePool.create(64,
            new PointD());

    static {
        pool.replenishRatio = 0.5f;
    }

}
