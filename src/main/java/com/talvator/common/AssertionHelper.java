package com.talvator.common;

/**
 * A class for asserting values.
 */
public final class AssertionHelper {

    /**
     * Only static checks live here, so instances are never created.
     */
    private AssertionHelper() {
    }

    /**
     * Asserts whether the object is not null.
     *
     * @param <T> The generic object.
     * @param object The object.
     * @param name The name.
     * @throws IllegalArgumentException The object is null.
     */
    public static <T> void notNull(T object, String name)
            throws IllegalArgumentException {
        if (object == null) {
            // The message carries the argument name so the failing parameter can be identified.
            throw new IllegalArgumentException("The argument '" + name + "' cannot be null.");
        }
    }

    /**
     * Asserts whether the string is not null or empty.
     *
     * @param value The string value.
     * @param name The name.
     * @throws IllegalArgumentException The string is null or empty.
     */
    public static void notNullOrEmpty(String value, String name)
            throws IllegalArgumentException {
        // The null check runs first so isEmpty is never called on null, and a null value reports
        // "cannot be null".
        notNull(value, name);

        if (value.isEmpty()) {
            throw new IllegalArgumentException("The argument '" + name + "' cannot be empty.");
        }
    }
}
