package com.talvator.common.storage;

/**
 * Represents an exception that occured when attempting to write to a file repository.
 */
public class KeyValueFileStorageWriteException extends RuntimeException {

	private final KeyValueFileStorageWriteFailureReason failureReason;
	
	/**
	 * Initializes a new {@link KeyValueFileStorageWriteException} instance.
	 * @param message The exception message.
	 * @param cause The inner cause for the exception.
	 * @param failureReason The reason for the exception.
	 */
	public KeyValueFileStorageWriteException(String message, Throwable cause, KeyValueFileStorageWriteFailureReason failureReason) {
		super(message, cause);
		this.failureReason = failureReason;
	}
	
	/**
	 * Gets the reason for the file write failure.
	 * @return The reason for the file write failure.
	 */
	public KeyValueFileStorageWriteFailureReason getFailureReason() {
		return this.failureReason;
	}
}
