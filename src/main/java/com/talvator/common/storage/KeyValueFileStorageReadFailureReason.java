package com.talvator.common.storage;

public enum KeyValueFileStorageReadFailureReason {
	/**
	 * Indicates the repository was not found.
	 */
	RepositoryNotFound,
	/**
	 * Indicates an error occurred retrieving data from the repository.
	 */
	ReadError,
	/**
	 * Indicates the data found in the repository was invalid.
	 */
	InvalidData,
	/**
	 * Indicates an unknown error occurred.
	 */
	Unknown,
}
