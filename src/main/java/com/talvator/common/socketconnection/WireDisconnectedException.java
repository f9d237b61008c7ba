package com.talvator.common.socketconnection;

/**
 * The wire disconnected exception.
 */
public final class WireDisconnectedException extends Exception {

	/**
	 * Codes in use: 0 for a requested close, 1xx for connection and SSL failures, 202 and 203 for
	 * writer and reader failures, 3xx for certificates.
	 */
	private int errorCode;

	private static final long serialVersionUID = 1L;

	/**
	 * Creates an exception with an error code and a custom message.
	 */
	public WireDisconnectedException(int errorCode, String message) {
		this(errorCode, message, null);
	}

	/**
	 * Creates an exception with an error code, a custom message and an inner exception.
	 */
	public WireDisconnectedException(int errorCode, String message, Throwable innerException) {
		super(message, innerException);
		this.errorCode = errorCode;
	}

	/**
	 * Gets the error code.
	 *
	 * @return the errorCode
	 */
	public int getErrorCode() {
		return errorCode;
	}

}
