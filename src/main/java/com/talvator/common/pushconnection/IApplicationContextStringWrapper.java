package com.talvator.common.pushconnection;

/**
 * Gives access to the application's string resources.
 */
public interface IApplicationContextStringWrapper {

    /**
     * Gets the string resource with the specified ID.
     *
     * @param id The resource ID of the string.
     * @return The string.
     */
    String getString(int id);
}
