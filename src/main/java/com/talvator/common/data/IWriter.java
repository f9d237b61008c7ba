package com.talvator.common.data;

import java.util.concurrent.Future;

/**
 * Writes a value asynchronously.
 *
 * @param <TValue> The type of the value written.
 */
public interface IWriter<TValue> {

    /**
     * Writes the specified value.
     *
     * @param value The value.
     * @return The future that completes when the value has been written.
     */
    Future<?> writeAsync(TValue value);
}
