package com.talvator.storage;

import com.talvator.common.data.IReader;
import com.talvator.common.storage.CommonKeyValueFileStorageReader;
import com.talvator.common.storage.KeyValueFileStorageReadException;
import com.talvator.common.storage.KeyValueFileStorageReadFailureReason;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for key value file storage.
 */
public final class KeyValueFileStorageReader implements IReader<String, Map<String, String>> {

    /** Logger. */
    private static final Logger Logger = LoggerFactory.getLogger(KeyValueFileStorageReader.class);

    /** Common Key Value File Storage reader. */
    private CommonKeyValueFileStorageReader keyValueFileStorageReader = null;

    /**
     * Constructor.
     */
    public KeyValueFileStorageReader(CommonKeyValueFileStorageReader keyValueFileStorageReader) {
        this.keyValueFileStorageReader = keyValueFileStorageReader;
    }

    /**
     * Gets whether this reader can read the file at the specified
     * path to open a local storage file.
     *
     * @param path The path to the local storage file.
     * @return True if the local storage file exists and is readable,
     *         otherwise; false.
     */
    public boolean canRead(String path) {
        return isFileReadable(path);
    }

    /**
     * Reads a set of persisted settings from a local storage file.
     *
     * @param path The path to the local storage file.
     * @return A new key-value store with initialised values.
     */
    public Map<String, String> read(String path) throws KeyValueFileStorageReadException {
        // Precondition: the file must exist and be readable. Otherwise this throws
        // IllegalArgumentException rather than KeyValueFileStorageReadException.
        if (!this.canRead(path)) {
            throw new IllegalArgumentException(String.format("Cannot read the file at '%s' as it does not exist or is not readable.", path));
        }

        String text = this.readFileContents(path);
        return this.keyValueFileStorageReader.deserializeLocalStorage(text);
    }

    /**
     * Gets whether the file at the specified path can be read from.
     *
     * @param path The path that identifies the file.
     * @return True if the file exists and is readable, otherwise; false.
     */
    private static boolean isFileReadable(String path) {
        // Both checks are needed, because exists alone does not confirm read permission.
        File file = new File(path);
        return file.exists() && file.canRead();
    }

    /**
     * Reads the contents of the specified file.
     * @param path The path that identifies the file.
     * @return A string containing the contents of the file.
     * @throws KeyValueFileStorageReadException - An error occurred on reading the file.
     */
    private static String readFileContents(String path) throws KeyValueFileStorageReadException {
        BufferedReader reader = null;
        try {
            // The file is decoded as UTF-8, the same encoding SaveFileOperation writes.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF8"));
            StringBuffer buffer = new StringBuffer();
            int numRead = 0;
            // Reads in 1024-char chunks: a 2500-char file arrives as 1024, 1024 and 452
            // characters, and only the first numRead chars of each chunk are appended.
            char[] readerBuffer = new char[1024];
            while((numRead = reader.read(readerBuffer)) != -1) {
                buffer.append(readerBuffer, 0, numRead);
            }
            return buffer.toString();
        } catch (FileNotFoundException e) {
            // FileInputStream also throws this when the file exists but cannot be opened, and that
            // case is reported as RepositoryNotFound too.
            throw new KeyValueFileStorageReadException("Could not read file as the file could not be found.", e, KeyValueFileStorageReadFailureReason.RepositoryNotFound);
        } catch (UnsupportedEncodingException e) {
            throw new KeyValueFileStorageReadException("Could not read file as the file encoding is not supported.", e, KeyValueFileStorageReadFailureReason.ReadError);
        } catch (IOException e) {
            throw new KeyValueFileStorageReadException("Could not read file as an error occured during the read, see inner exception for details.", e, KeyValueFileStorageReadFailureReason.ReadError);
        } finally {
            closeReader(reader);
        }
    }

    /**
     * reader is null if opening the file failed. A close failure is only logged, so it cannot
     * replace the returned text or an exception already thrown.
     */
    private static void closeReader(Reader reader) {
        if (reader == null) { return; }

        try {
            reader.close();
        } catch (IOException e) {
            Logger.debug("Failed to close buffered reader, see exception for details.", e);
        }
    }
}
