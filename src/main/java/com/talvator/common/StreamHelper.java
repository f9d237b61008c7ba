package com.talvator.common;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;

/**
 * A stream copy helper class.
 */
public final class StreamHelper {

    /**
     * Maximum number of chars or bytes read per call. Copies of any length go through this buffer
     * in chunks.
     */
    private static final int MAX_BUFFER_SIZE = 4096;

    /**
     * Copy chars from a reader to a writer.
     *
     * @param reader The reader.
     * @param writer The writer.
     * @return The chars copied.
     * @throws IOException An error occurred.
     */
    public static long copy(Reader reader, Writer writer)
            throws IOException {

        AssertionHelper.notNull(reader, "reader");
        AssertionHelper.notNull(writer, "writer");

        long totalCount = 0;
        int count;
        char[] buffer = new char[MAX_BUFFER_SIZE];

        // Iterate through the reader until we have no more characters to read.
        while ((count = reader.read(buffer)) > 0) {
            writer.write(buffer, 0, count);
            // The count is a long so totals past Integer.MAX_VALUE are kept.
            totalCount += count;
        }

        return totalCount;
    }

    /**
     * Copy bytes from an input stream to an output stream.
     *
     * @param inputStream The input stream.
     * @param outputStream The output stream.
     * @return The bytes copied.
     * @throws IOException An error occurred.
     */
    public static long copy(InputStream inputStream, OutputStream outputStream)
            throws IOException {

        AssertionHelper.notNull(inputStream, "inputStream");
        AssertionHelper.notNull(outputStream, "outputStream");

        long totalCount = 0;
        int count;
        byte[] buffer = new byte[MAX_BUFFER_SIZE];

        // Iterate through the input stream until we have no more bytes to read.
        while ((count = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, count);
            totalCount += count;
        }

        return totalCount;
    }

    /**
     * Copy chars from an input stream to a writer.
     *
     * @param inputStream The input stream.
     * @param writer The writer.
     * @param encoding The encoding.
     * @throws IOException An error occurred.
     */
    public static void copy(InputStream inputStream, Writer writer, String encoding)
            throws IOException {

        InputStreamReader reader;
        // A null encoding decodes with the platform default charset.
        if (encoding == null) {
            reader = new InputStreamReader(inputStream);
        } else {
            reader = new InputStreamReader(inputStream, encoding);
        }

        copy(reader, writer);
    }

    /**
     * Copy bytes from an input stream to an output stream with encoding.
     *
     * @param inputStream The input stream.
     * @param outputStream The output stream.
     * @param encoding The encoding.
     * @throws IOException An error occurred.
     */
    public static void copy(InputStream inputStream, OutputStream outputStream, String encoding)
            throws IOException {

        // The output side always encodes with the platform default charset. The encoding argument
        // only controls how input is decoded.
        OutputStreamWriter writer = new OutputStreamWriter(outputStream);

        copy(inputStream, writer, encoding);

        // Flush the writer.
        writer.flush();
    }

    /**
     * Compose a input stream to a string.
     *
     * @param inputStream The input stream.
     * @param encoding The encoding.
     * @return The string.
     * @throws IOException An error occurred.
     */
    public static String toString(InputStream inputStream, String encoding)
            throws IOException {

        // StringWriter needs no flush, so its contents are complete once the copy returns.
        StringWriter writer = new StringWriter();
        copy(inputStream, writer, encoding);

        return writer.toString();
    }

    /**
     * Compose a input stream to a byte array.
     *
     * @param inputStream The input stream.
     * @return The byte array.
     * @throws IOException An error occurred.
     */
    public static byte[] toByteArray(InputStream inputStream)
            throws IOException {

        // Reads the stream to its end. The input stream is left open for the caller.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        copy(inputStream, outputStream);

        return outputStream.toByteArray();
    }
}
