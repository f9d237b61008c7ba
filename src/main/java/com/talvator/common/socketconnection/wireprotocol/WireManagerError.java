package com.talvator.common.socketconnection.wireprotocol;

/**
 * The error that made a wire manager change its state.
 */
public final class WireManagerError {

	private final String errorMessage;

	private final int errorCode;

	/**
	 * Initializes a new {@link WireManagerError} instance.
	 * @param errorMessage The error message.
	 * @param errorCode The error code.
	 */
	public WireManagerError(String errorMessage, int errorCode) {
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
	}

	public String getErrorMessage() {
		return this.errorMessage;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
