package com.talvator.common.storage;

import com.talvator.common.data.DataReadException;

public class KeyValueFileStorageReadException extends DataReadException {

	private KeyValueFileStorageReadFailureReason failureReason;

	/**
	 * Initializes a new KeyValueFileStorageReadException
	 * @param message The exception message
	 * @param cause The inner exception.
	 * @param failureReason The failure reason.
	 */
	public KeyValueFileStorageReadException(String message, Throwable cause, KeyValueFileStorageReadFailureReason failureReason) {
		super(message, cause);
		this.failureReason = failureReason;
	}
	
	/**
	 * Gets the reason for the read failure.
	 * @return The reason for the read failure.
	 */
	public KeyValueFileStorageReadFailureReason getFailureReason() {
		return this.failureReason;
	}
}
