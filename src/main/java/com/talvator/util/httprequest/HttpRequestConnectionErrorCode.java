package com.talvator.util.httprequest;

/**
 * The kinds of connection error of an {@link HttpRequest}. Each has the code that is sent to the
 * client.
 */
public enum HttpRequestConnectionErrorCode {
	Unknown(-1),
	TimedOut(-1001),
	UnsupportedUrl(-1002),
	CannotFindHost(-1003),
	CannotConnectToHost(-1004),
	SecureConnectionFailed(-1200),
	ServerCertificateHasBadDate(-1201),
	ServerCertificateUntrusted(-1202),
	ServerCertificateNotYetValid(-1204);

	private final int errorCode;

	HttpRequestConnectionErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return this.errorCode;
	}
}
