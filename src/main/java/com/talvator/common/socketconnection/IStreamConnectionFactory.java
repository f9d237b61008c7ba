package com.talvator.common.socketconnection;

/**
 * The stream connection factory interface.
 */
public interface IStreamConnectionFactory {

	/**
	 * Gets a stream connection.
	 * @param host             The host to connect to.
	 * @param port             The port to connect to.
	 * @param isSecure         Boolean value indicating whether the connection should be secure.
	 * @return                 The newly created stream connection.
	 * @throws WireDisconnectedException thrown when a connection to the wire could not be made.
	 */
	IStreamConnection getStreamConnection (String host, int port, boolean isSecure) throws WireDisconnectedException;
}
