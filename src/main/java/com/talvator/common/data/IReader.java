package com.talvator.common.data;

/**
 * Reads a value from a source.
 *
 * @param <TSource> The type that identifies the source.
 * @param <TValue> The type of the value read.
 */
public interface IReader<TSource, TValue> {

    /**
     * Gets whether the specified source can be read.
     *
     * @param source The source.
     * @return True if the source can be read, false otherwise.
     */
    boolean canRead(TSource source);

    /**
     * Reads the value from the specified source.
     *
     * @param source The source.
     * @return The value read.
     * @throws DataReadException Thrown when the value cannot be read.
     */
    TValue read(TSource source) throws DataReadException;
}
