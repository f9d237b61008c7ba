package com.talvator.common.storage;

/**
 * Represents a factory for creating the operation to save to the file repositories.
 */
public interface ISaveFileOperationFactory {
	
	/**
	 * Gets the save file operation
	 * @param data the data to save to the file repository.
	 * @param filePath the path of the file.
	 * @return a runnable operation for saving to the file repository.
	 */
	public Runnable getSaveFileOperation(String data, String filePath);
}
