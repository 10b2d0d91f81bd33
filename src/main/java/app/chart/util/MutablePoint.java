package app.chart.util;

/**
 * This class represents a point in the coordinate system (a point on a plane
 * with x- and y-coordinates). The coordinates are specified in float precision.
 */
public final class MutablePoint extends InstancePool.Reusable {

    /**
     * x-coordinate of the point
     */
    public float x;

    /**
     * y-coordinate of the point
     */
    public float y;

    /**
     * the pool that holds the instances
     */
    public static InstancePool<MutablePoint> pool = InstancePool.create(32,
            new MutablePoint(0));

    static {
        // Must stay below the pool field: static initializers run in textual order, and pool is
        // null before its own initializer runs.
        pool.replenishRatio = 0.5f;
    }

    /**
     * Constructor.
     */
    public MutablePoint() {
    }

    /**
     * Constructor that sets both values to zero.
     *
     * @param dummy dummy
     */
    public MutablePoint(int dummy) {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    /**
     * Creates a point with specific values for x and y.
     *
     * @param v1
     * @param v2
     * @return
     */
    public static MutablePoint obtain(final float v1, final float v2) {
        // Both fields are overwritten because a pooled instance can carry an earlier point's
        // values.
        MutablePoint r = pool.get();
        r.x = v1;
        r.y = v2;
        return r;
    }

    /**
     * Creates a point that represents a copy of another point with the same
     * coordinate values.
     *
     * @param copy
     * @return
     */
    public static MutablePoint copy(MutablePoint copy) {
        // Returns a separate pooled instance holding the source's values. The source must not be
        // null.
        MutablePoint r = pool.get();
        r.x = copy.x;
        r.y = copy.y;
        return r;
    }

    /**
     * Returns the instance into the pool.
     *
     * @param instance
     */
    public static void recycle(MutablePoint instance) {
        // A later obtain or copy may hand this instance out again, so it must not be used
        // afterwards.
        pool.recycle(instance);
    }

    @Override
    public InstancePool.Reusable newInstance() {
        return new MutablePoint(0);
    }

}
