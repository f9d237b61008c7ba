package com.talvator.common.storage;

/**
 * Represents the reason for a file write failure.
 */
public enum KeyValueFileStorageWriteFailureReason {
	
	/**
	 * Indicates the file is not writable
	 */
	NotWritable,
	
	/**
	 * Indicates a write error.
	 */
	WriteError,
	
	/**
	 * Indicates a unknown error occured in the write.
	 */
	Unknown,
}
