package com.talvator.common.data;

/**
 * Represents an exception that occurred when reading data.
 */
public class DataReadException extends RuntimeException {

    /**
     * Initializes a new {@link DataReadException} instance.
     *
     * @param message The exception message.
     * @param cause The inner exception.
     */
    public DataReadException(String message, Throwable cause) {
        super(message, cause);
    }
}
