package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.AssertionHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Compresses and decompresses using GZip.
 */
final class GZipCompressor
{
	/**
	 * Compresses the specified string.
	 * 
	 * @param string The string to compress.
	 * 
	 * @return The compressed bytes.
	 * 
	 * @throws IOException If an error occurs during compression.
	 */
	public static byte[] compress(final String string) throws IOException
	{
		// A null string fails here, before any stream is opened.
		AssertionHelper.notNull(string, "string");
		
		// The UTF-16 length is only a sizing hint for the buffer. The compressed size can be
		// smaller or larger.
		final ByteArrayOutputStream byteStream = new ByteArrayOutputStream(string.length());
		final GZIPOutputStream gzipStream = new GZIPOutputStream(byteStream);
		
		// Encoded as UTF-8. decompress must decode with the same charset or non-ASCII text will
		// not round-trip.
		gzipStream.write(string.getBytes("UTF-8"));
		
		// Closing the gzip stream writes the remaining deflate data and the gzip trailer. It must
		// come before toByteArray, or the returned bytes are a truncated stream that decompress
		// cannot read.
		gzipStream.close();
		
		final byte[] compressed = byteStream.toByteArray();
		
		byteStream.close();
		
		return compressed;
	}
	
	/**
	 * Decompresses the specified compressed byte array.
	 * 
	 * @param compressed The bytes to decompress.
	 * 
	 * @return The decompressed data.
	 * 
	 * @throws IOException If an error occurs during decompression.
	 */
	public static String decompress(final byte[] compressed) throws IOException
	{
		AssertionHelper.notNull(compressed, "compressed");
		
		final ByteArrayInputStream byteStream = new ByteArrayInputStream(compressed);
		// The 32 is the size of the input buffer. It affects only how the compressed bytes are
		// pulled in, not the result.
		final GZIPInputStream gzipStream = new GZIPInputStream(byteStream, 32);
		final InputStreamReader inputStreamReader = new InputStreamReader(gzipStream, "UTF-8");
		
		final StringBuilder builder = new StringBuilder();
		
		// read through in chunks of 32 characters
		final char[] readBuffer = new char[32];
		
		int actualReadCount;
		
		// read returns -1 only at the end of the decompressed data. A non-gzip or truncated input
		// surfaces as an IOException rather than an empty result, and the streams are closed
		// either way.
		try
		{
			while ((actualReadCount = inputStreamReader.read(readBuffer)) != -1)
			{
				// Only the first actualReadCount chars of the buffer belong to this read. The rest
				// may still hold chars from an earlier pass.
				builder.append(new String(readBuffer, 0, actualReadCount));
			}
		}
		finally
		{
			gzipStream.close();
			byteStream.close();
		}
		
		return builder.toString();
	}
}
