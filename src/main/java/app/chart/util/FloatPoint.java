package app.chart.util;

/**
 * This class represents a point in the coordinate system (a point on a
 * plane with x- and y-coordinates). The coordinates are specified in
 * float precision.
 */
public final class FloatPoint extends InstancePool.Reusable {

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
    public static InstancePool<FloatPoint> pool = InstancePool.create(256,
            new FloatPoint(0));

    static {
        // Must stay below the pool field: static initializers run in textual order, so this block
        // would find pool still null if moved above it.
        pool.replenishRatio = 0.5f;
    }

    /**
     * Constructor.
     *
     */
    public FloatPoint() {
    }

    /**
     * Constructor that sets both values to zero.
     *
     * @param dummy dummy
     */
    public FloatPoint(int dummy) {
        this.x = 0.0f;
        this.y = 0.0f;
    }

    /**
     * Creates a point with specific values for x and y.
     *
     * @param v1
     * @param v2
     * @return a point with specific values for x and y.
     */
    public static FloatPoint obtain(final float v1, final float v2) {
        // A pooled instance may still hold an earlier point's coordinates, so both fields are
        // always overwritten before it is returned.
        FloatPoint r = pool.get();
        r.x = v1;
        r.y = v2;
        return r;
    }

    @Override
    public InstancePool.Reusable newInstance() {
        return new FloatPoint(0);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (this == obj) {
            return true;
        }

        if (obj instanceof FloatPoint) {
            // Plain float comparison, so a point with a NaN coordinate equals only itself, through
            // the identity check above.
            return (((FloatPoint) obj).x == this.x && ((FloatPoint) obj).y == this.y);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // XOR of both bit patterns, so any point whose x and y are the same float, such as
        // 2.0x2.0, hashes to 0.
        // 0.0f is added so that -0.0 hashes as 0.0, which equals treats as the same.
        return Float.floatToIntBits(x + 0.0f) ^ Float.floatToIntBits(y + 0.0f);
    }

    @Override
    public String toString() {
        // Gives x, a literal "x", then y, e.g. "1.5x2.0".
        return x + "x" + y;
    }
}
