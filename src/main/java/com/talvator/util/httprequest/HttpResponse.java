package com.talvator.util.httprequest;

import java.io.InputStream;

/**
 * The response to an {@link HttpRequest}.
 */
public final class HttpResponse {

	private final int httpStatusCode;

	private final String responseMessage;

	private final InputStream responseData;

	/**
	 * Initializes a new {@link HttpResponse} instance.
	 * @param httpStatusCode The HTTP status code.
	 * @param responseMessage The HTTP status message.
	 * @param responseData The response body.
	 */
	public HttpResponse(int httpStatusCode, String responseMessage, InputStream responseData) {
		this.httpStatusCode = httpStatusCode;
		this.responseMessage = responseMessage;
		this.responseData = responseData;
	}

	public int getHttpStatusCode() {
		return this.httpStatusCode;
	}

	public String getResponseMessage() {
		return this.responseMessage;
	}

	public InputStream getResponseData() {
		return this.responseData;
	}
}
