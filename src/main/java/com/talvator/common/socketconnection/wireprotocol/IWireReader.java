package com.talvator.common.socketconnection.wireprotocol;

import com.talvator.common.socketconnection.IStreamConnection;

/**
 * An interface for reading from the socket connection.
 */
public interface IWireReader
{
	/**
	 * Sets the listener for events from the reader.
	 * 
	 * @param listener The listener for events from the reader.
	 */
	public void setListener(IWireListener listener);
	
	/**
	 * Sets the input stream for the wire.
	 * 
	 * @param stream The input stream.
	 */
	public void setInputStream(IStreamConnection stream);
	
	/**
	 * Starts the read loop for the reader.
	 */
	public void start();
	
	/**
	 * Stops the read loop for the reader.
	 */
	public void stopReading();
	
	/**
	 * Reads data from the socket to the specified length.
	 * If there is no available data to the length, the process
	 * waits for new data and then check the length.
	 * When enough data is buffered it invokes the data callback.
	 * 
	 * @param bytesToRead The length for the data to read.
	 */
	public void readDataToLength(int bytesToRead);
}
