package com.talvator.storage;

import com.talvator.common.storage.ISaveFileOperationFactory;

/**
 * Factory class used to instantiate
 * SaveFileOperation instances.
 */
public class SaveFileOperationFactory implements ISaveFileOperationFactory {
    /**
     * Constructor.
     */
    public SaveFileOperationFactory() {
    }

    /**
     * Retrieve SaveFileOperation.
     */
    public Runnable getSaveFileOperation(String content, String filePath) {
        // Each call returns a new operation bound to the given content and path, so no operation
        // is shared between writes.
        return new SaveFileOperation(content, filePath);
    }
}
