package com.talvator.storage;

import com.talvator.common.storage.KeyValueFileStorageWriteException;
import com.talvator.common.storage.KeyValueFileStorageWriteFailureReason;

import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runnable that writes one string to one file as UTF-8. Failures leave run as unchecked
 * KeyValueFileStorageWriteException, since run cannot declare checked exceptions.
 */
public class SaveFileOperation implements Runnable {
    /** Logger. */
    private static final Logger Logger = LoggerFactory.getLogger(SaveFileOperation.class);

    /** The content to write to the file. */
    private final String content;

    /** The file path to write to. */
    private final String filePath;

    /**
     * Constructor which sets the content and file path to write to.
     * @param content The text content to be written to file.
     * @param filePath The file path to write to.
     */
    public SaveFileOperation(String content, String filePath) {
        this.content = content;
        this.filePath = filePath;
    }

    /**
     * Save the file content.
     */
    public void run() {
        BufferedWriter writer = null;
        try {
            // FileOutputStream creates the file or truncates an existing one, so the content
            // replaces the whole file.
            writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(filePath), "UTF8"));
            writer.write(content);
            // Closing here flushes the buffer inside the try, so a flush failure is reported as
            // WriteError. The second close in finally is then a no-op.
            writer.close();

        } catch (UnsupportedEncodingException e) {
            throw new KeyValueFileStorageWriteException("Failed to save the cache to the database as the encoding is not supported.", e, KeyValueFileStorageWriteFailureReason.WriteError);
        } catch (FileNotFoundException e) {
            throw new KeyValueFileStorageWriteException("Failed to save the cache to the database as the file could not be opened for writing.", e, KeyValueFileStorageWriteFailureReason.NotWritable);
        } catch (IOException e) {
            throw new KeyValueFileStorageWriteException("Failed to save the cache to the database, see inner exception for details.", e, KeyValueFileStorageWriteFailureReason.WriteError);
        } finally {
            closeWriter(writer);
        }
    }

    private void closeWriter(Writer writer) {
        if (writer == null) { return; }

        try {
            writer.close();
        } catch (IOException e) {
            Logger.debug("Failed to close the writer, see exception for details.", e);
        }
    }
}
