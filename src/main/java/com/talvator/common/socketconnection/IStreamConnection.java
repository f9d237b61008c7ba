package com.talvator.common.socketconnection;

/**
 * The stream connection interface.
 */
public interface IStreamConnection {

	/**
	 * Writes data to the stream.
	 * @param data          The data to write to the stream.
	 * @throws IllegalArgumentException thrown when provided data is null.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be established or is released.
	 */
	void write(byte[] data) throws IllegalArgumentException, WireDisconnectedException;

	/**
	 * Reads data from the stream.
	 * @param length        The length of the data to read.
	 * @return              The data that was read.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be established or is released.
	 */
	byte[] read(int length) throws WireDisconnectedException;

	/**
	 * Closes the connection to the wire.
	 * @throws WireDisconnectedException thrown when a connection to the wire is released or cannot be established
	 * properly.
	 */
	void close() throws WireDisconnectedException;
}
