/*
 * A pool that hands out and takes back instances of one Reusable subclass, with both methods
 * locked on the pool itself. get refills an empty list by calling newInstance on the template,
 * then removes and returns the last element. recycle pushes an instance back only while the list
 * holds fewer than capacity.
 */
package app.chart.util;

import java.util.ArrayList;

/**
 * Keeps spare instances of one Reusable class, so that points can be taken and given back
 * without allocating each time. When empty, it makes replenishRatio x capacity new instances
 * from the template given at creation.
 */
public final class InstancePool<T extends InstancePool.Reusable> {

    /** An instance a pool can hold; newInstance makes a fresh one of the same class. */
    public abstract static class Reusable {
        public abstract Reusable newInstance();
    }

    public float replenishRatio = 1.0f;
    private final int capacity;
    private final T template;
    private final ArrayList<T> spare = new ArrayList<>();

    private InstancePool(int capacity, T template) {
        this.capacity = capacity;
        this.template = template;
    }

    public static <T extends Reusable> InstancePool<T> create(int capacity, T template) {
        return new InstancePool<>(capacity, template);
    }

    @SuppressWarnings("unchecked")
    public synchronized T get() {
        if (spare.isEmpty()) {
            // The refill count is truncated and then raised to at least one. For example, capacity
            // 10 with ratio 0.25 gives 2.5, which becomes 2. Capacity 0 or ratio 0 still gives 1,
            // so the remove below always has an element.
            for (int i = Math.max(1, (int) (capacity * replenishRatio)); i > 0; i--)
                spare.add((T) template.newInstance());
        }
        return spare.remove(spare.size() - 1);
    }

    public synchronized void recycle(T instance) {
        // Instances past capacity are dropped. A refill with replenishRatio above 1 can still
        // leave more than capacity spare.
        if (spare.size() < capacity)
            spare.add(instance);
    }
}
