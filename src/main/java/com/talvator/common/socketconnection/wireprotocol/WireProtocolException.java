package com.talvator.common.socketconnection.wireprotocol;

/**
 * Represents an exception that occurred in the wire protocol.
 */
public final class WireProtocolException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Initializes a new {@link WireProtocolException} instance.
	 * @param message The exception message.
	 */
	public WireProtocolException(String message) {
		super(message);
	}

	/**
	 * Initializes a new {@link WireProtocolException} instance.
	 * @param message The exception message.
	 * @param innerException The inner exception.
	 */
	public WireProtocolException(String message, Throwable innerException) {
		super(message, innerException);
	}
}
