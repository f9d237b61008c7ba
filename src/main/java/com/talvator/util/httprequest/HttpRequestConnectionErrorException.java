package com.talvator.util.httprequest;

/**
 * The exception that is thrown when an {@link HttpRequest} fails to get a response.
 */
public final class HttpRequestConnectionErrorException extends Exception {

	private static final long serialVersionUID = 1L;

	private final HttpRequestConnectionErrorCode errorCode;

	/**
	 * Initializes a new {@link HttpRequestConnectionErrorException} instance.
	 * @param errorCode The error code.
	 * @param message The exception message.
	 */
	public HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode errorCode, String message) {
		this(errorCode, message, null);
	}

	/**
	 * Initializes a new {@link HttpRequestConnectionErrorException} instance.
	 * @param errorCode The error code.
	 * @param message The exception message.
	 * @param cause The inner exception.
	 */
	public HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public HttpRequestConnectionErrorCode getErrorCode() {
		return this.errorCode;
	}
}
