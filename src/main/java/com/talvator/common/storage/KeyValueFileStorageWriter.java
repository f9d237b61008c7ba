package com.talvator.common.storage;

import com.talvator.common.data.IWriter;

import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes key/value data to local file storage.
 */
public class KeyValueFileStorageWriter implements IWriter<Map<String, String>> {
	
	private static final Logger Logger = LoggerFactory.getLogger(KeyValueFileStorageWriter.class);
	
	private final String filePath;
	private final ExecutorService saveOperationExecutor;
	private final ISaveFileOperationFactory saveFileOperationFactory;
	
	
	/**
	 * Initializes a new {@link KeyValueFileStorageWriter} instance.
	 * @param filePath The file path for the file repository that data will be written to.
	 * @param saveOperationExecutor The executor that manages concurrent calls to the file repository.
	 * @param saveFileOperationFactory The factory that provides the save file repository operations.
	 */
	public KeyValueFileStorageWriter(String filePath, ExecutorService saveOperationExecutor, ISaveFileOperationFactory saveFileOperationFactory) {
		this.filePath = filePath;
		this.saveOperationExecutor = saveOperationExecutor;
		this.saveFileOperationFactory = saveFileOperationFactory;
	}
	
	@Override
	public Future<?> writeAsync(Map<String, String> data) {
		
		JSONObject serializedData = new JSONObject(data);
		
		return this.saveOperationExecutor.submit(this.saveFileOperationFactory.getSaveFileOperation(serializedData.toString(), this.filePath));
	}
}
