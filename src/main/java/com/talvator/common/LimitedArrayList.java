package com.talvator.common;

import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The limited array list class.
 */
public final class LimitedArrayList<E>
        extends ArrayList<E> {

    private static final Logger Logger = LoggerFactory.getLogger(LimitedArrayList.class);

    private int limit;

    /**
     * Initializes a new instance of the {@link LimitedArrayList} class.
     *
     * @param limitedSize The limited size.
     */
    public LimitedArrayList(int limitedSize) {
        // The limit also serves as the initial capacity.
        super(limitedSize);

        this.limit = limitedSize;
    }

    @Override
    public boolean add(E object) {
        AssertionHelper.notNull(object, "object");

        // At the limit, the element at the last index is dropped before appending. Example: limit
        // 3 with [a, b, c], then add d, gives [a, b, d].
        if (reachedLimit()) {
            super.remove(this.limitedArrayListSize() - 1);
        }

        super.add(object);

        // Reports whether the list now contains the object, rather than the base add result.
        return super.contains(object);
    }

    @Override
    public void add(int index, E object) {
        AssertionHelper.notNull(index, "index");
        AssertionHelper.notNull(object, "object");

        if (reachedLimit()) {
            // Inserting at the end takes the dropped last element's place, as add(object) does.
            if (index == this.limitedArrayListSize()) {
                index--;
            }
            super.remove(this.limitedArrayListSize() - 1);
        }

        super.add(index, object);
    }

    @Override
    public void clear() {
        super.clear();
    }

    @Override
    public boolean remove(Object object) {
        AssertionHelper.notNull(object, "object");

        @SuppressWarnings("SuspiciousMethodCalls")
        boolean result = super.remove(object);

        return result;
    }

    /**
     * Gets the array list size.
     *
     * @return Returns the limited array list size.
     */
    public int limitedArrayListSize() {
        return super.size();
    }

    /**
     * Gets the limit.
     *
     * @return Returns a bool representing whether the list has reached it's limitation.
     */
    public boolean reachedLimit() {
        return super.size() >= this.limit;
    }
}
