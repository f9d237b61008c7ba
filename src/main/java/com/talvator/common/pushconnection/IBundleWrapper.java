package com.talvator.common.pushconnection;

/**
 * A read-only view of the key/value data that a push message carries.
 */
public interface IBundleWrapper {

    /**
     * Checks whether the bundle contains the specified key.
     *
     * @param key The key to check.
     * @return True if the key is present, false otherwise.
     */
    boolean containsKey(String key);

    /**
     * Gets the value of the specified key as a string.
     *
     * @param key The key to look up.
     * @return The value as a string, or null if the key is not present.
     */
    String getString(String key);
}
