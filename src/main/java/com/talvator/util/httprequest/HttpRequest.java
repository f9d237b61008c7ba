package com.talvator.util.httprequest;

import com.talvator.common.AssertionHelper;
import com.talvator.common.StreamHelper;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CRLException;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class which represents a simple HTTP request.
 * It can only be used to make a single request.
 */
public final class HttpRequest {

	/**
	 * The instance of the logger to use for the Http request class.
	 */
	private final static Logger Logger = LoggerFactory.getLogger(HttpRequest.class);

	/**
	 * The default http request method to use if one is not specified.
	 */
	private static final String DefaultHttpRequestMethod = "GET";

	/**
	 * The default http request accept header value to use if one is not specified.
	 * This header specifies that the client accepts any MIME.
	 */
	private static final String DefaultHttpRequestAcceptHeaderValue = "*/*";

	/**
	 * The default http request content type value to use if one is not specified.
	 */
	private static final String DefaultHttpRequestContentType = "application/json";

	/**
	 * The default http request client connection timeout duration in milliseconds.
	 */
	private static final int DefaultConnectionTimeoutDurationMs = 30000;

	/**
	 * The default http request server response timeout duration in milliseconds.
	 */
	private static final int DefaultServerResponseTimeoutDurationMs = 60000;

	/**
	 * The set of URI schemes supported by the plugin.
	 */
	private static final Set<String> SupportedUriSchemes = new HashSet<>(Arrays.asList("http", "https"));

	/**
	 * The duration of time in milliseconds the client will wait to connect to the server.
	 */
	private final int connectionTimeoutDuration;

	/**
	 * The duration of time in milliseconds the client will wait for the server to send data after making the request.
	 */
	private final int serverResponseTimeoutDuration;

	/**
	 * The url to use for the Http request.
	 */
	private final URL url;

	/**
	 * The HTTP method to use.
	 */
	private final String httpMethod;

	/**
	 * The data to send in a json message body.
	 */
	private final String data;

	/**
	 * The content type of the request data.
	 */
	private final String contentType;

	/**
	 * Creates a new http request for the specified url using the default media type,
	 * the default client connection timeout duration (30seconds) and the default
	 * server response timeout duration (60 seconds).
	 * @param url The url to perform the http request on.
	 */
	public HttpRequest(URL url) {
		// Every shorter constructor passes null down the chain. The full constructor replaces a
		// null or empty method with GET and a null or empty media type with application/json, and
		// the timeouts default to 30000 ms for connect and 60000 ms for read.
		this(url, null);
	}

	/**
	 * Creates a new http request for the specified url using the specified http method.
	 * The default client connection timeout duration (30seconds) and the default
	 * server response timeout duration (60 seconds).
	 * @param url The url to perform the http request on.
	 * @param httpMethod The http method to use for the http request.
	 */
	public HttpRequest(URL url, String httpMethod) {
		this(url, httpMethod, null);
	}

	/**
	 * Creates a new http request for the specified url using the specified http method and data/message body.
	 * The default client connection timeout duration (30seconds) and the default
	 * server response timeout duration (60 seconds).
	 * @param url The url to perform the http request on.
	 * @param httpMethod The http method to use for the http request.
	 */
	public HttpRequest(URL url, String httpMethod, String data) {
		this(url, httpMethod, data, null);
	}

	/**
	 * Creates a new http request for the specified url using the specified media type and http method and data/message body.
	 * The default client connection timeout duration (30seconds) and the default
	 * server response timeout duration (60 seconds).
	 * @param url The url to perform the http request on.
	 * @param httpMethod The http method to use for the http request.
	 * @param data The data to use for the message body of the http request.
	 * @param mediaType an optional media type for the content type header, if null application/json will be used
	 */
	public HttpRequest(URL url, String httpMethod, String data, String mediaType) {
		this(url, httpMethod, data, mediaType, DefaultConnectionTimeoutDurationMs, DefaultServerResponseTimeoutDurationMs);
	}

	/**
	 * Creates a new http request for the specified url using the specified media type and http method and data/message body,
	 * alongside the specified client connection timeout duration and the server response timeout duration.
	 * The timeout durations are specified in milliseconds.
	 * @param url The url to perform the http request on.
	 * @param httpMethod The http method to use for the http request.
	 * @param data The data to use for the message body of the http request.
	 * @param mediaType an optional media type for the content type header, if null application/json will be used.
	 */
	public HttpRequest(URL url, String httpMethod, String data, String mediaType, int connectionTimeoutDuration, int serverResponseTimeoutDuration) {
		// url must be non-null: execute calls isUrlSupported, which dereferences it with no null
		// check.
		AssertionHelper.notNull(url, "url");

		this.url = url;
		// An empty string is treated like null, so "" becomes GET.
		this.httpMethod = getValueOrDefault(httpMethod, DefaultHttpRequestMethod);
		// Stored as given. Null or empty means execute writes no body.
		this.data = data;
		this.contentType = getValueOrDefault(mediaType, DefaultHttpRequestContentType);
		// Timeouts are not range-checked here. HttpURLConnection treats 0 as no timeout and throws
		// IllegalArgumentException for a negative value, which execute reports as Unknown.
		this.connectionTimeoutDuration = connectionTimeoutDuration;
		this.serverResponseTimeoutDuration = serverResponseTimeoutDuration;
	}

	/**
	 * Executes this http request synchronously.
	 * @throws HttpRequestConnectionErrorException Thrown when any type of connection error occurs.
	 * @return A http response representing the result of the http request.
	 */
	public HttpResponse execute() throws HttpRequestConnectionErrorException {
		if (!isUrlSupported(this.url)) {
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.UnsupportedUrl, "Http request failed: Url is not supported.");
		}

		// Declared before the try so the finally block can disconnect it whichever way the method
		// exits.
		HttpURLConnection httpConnection = null;
		try {
			//Opening the connection only creates the connection object without making the connection
			Logger.debug("Opening url connection for the request to URL '{}'", this.url);

			// The cast holds because only http and https pass the scheme check above, and HTTPS
			// connections are a subclass of HttpURLConnection.
			httpConnection = (HttpURLConnection) this.url.openConnection();

			Logger.debug("Setting duration for connection timeout to '{}' milliseconds'", this.connectionTimeoutDuration);
			// Timeouts must be set before connect. The read timeout also bounds the wait inside
			// getResponseCode and the body read.
			httpConnection.setConnectTimeout(this.connectionTimeoutDuration);

			Logger.debug("Setting duration for server response timeout to '{}' milliseconds", this.serverResponseTimeoutDuration);
			httpConnection.setReadTimeout(this.serverResponseTimeoutDuration);

			Logger.debug("Setting http request method to '{}', content type to '{}' and accept header to '{}'", this.httpMethod, this.contentType, DefaultHttpRequestAcceptHeaderValue);
			// setRequestMethod throws ProtocolException for a method HttpURLConnection does not
			// support, such as PATCH, which surfaces as Unknown.
			httpConnection.setRequestMethod(this.httpMethod);
			// Content-Type is sent even when there is no body.
			httpConnection.setRequestProperty("Content-Type", this.contentType);
			httpConnection.setRequestProperty("Accept", DefaultHttpRequestAcceptHeaderValue);
			// A body can only be written when output is enabled before connect.
			httpConnection.setDoOutput(this.data != null && !this.data.isEmpty());

			Logger.debug("Connecting to remote host.");
			//This will connect the socket to the remote host and will throw an exception if failed
			httpConnection.connect();

			//Write the data as the message body
			if (this.data != null && !this.data.isEmpty()) {
				Logger.debug("Writing request data to connection.");
				OutputStream out = httpConnection.getOutputStream();
				// The body is always encoded as UTF-8, whatever contentType says. For example, "é"
				// becomes two bytes.
				out.write(this.data.getBytes(StandardCharsets.UTF_8.name()));
				out.flush();
			} else {
				Logger.debug("Skipped writing request data to connection as no data where specified.");
			}

			// The first getResponseCode call waits for and parses the status line, and later calls
			// return the cached code. For codes of 400 and above getInputStream throws, hence the
			// empty stream below for error responses.
			Logger.debug("Reading response data from connection and creating http response with response code '{}' and response message '{}'", httpConnection.getResponseCode(), httpConnection.getResponseMessage());
			//Note: In the event of an HTTP error 4xx or 5xx an empty response data stream is used, resulting in a valid response being returned.
			//This does not include exceptions such as connection timeouts which are handled separately.
			ByteArrayInputStream responseDataStream = (httpConnection.getResponseCode() < 400)
					? new ByteArrayInputStream(StreamHelper.toByteArray(httpConnection.getInputStream()))
					: new ByteArrayInputStream(new byte[0]);

			Logger.info("Completed request for '{}' with response code '{}' and response message '{}'", this.url, httpConnection.getResponseCode(), httpConnection.getResponseMessage());

			// The body was copied into a byte array above, so the returned stream stays readable
			// after finally disconnects.
			return new HttpResponse(httpConnection.getResponseCode(), httpConnection.getResponseMessage(), responseDataStream);
		} catch (ConnectException e) {
			// Subclasses are caught before their superclasses, as Java requires. ConnectException,
			// BindException, PortUnreachableException and NoRouteToHostException come before
			// SocketException, and SocketTimeoutException comes before InterruptedIOException.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.CannotConnectToHost, "Http request failed: Cannot connect to host", e);
		} catch (UnknownHostException e) {
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.CannotFindHost, "Http request failed: Cannot find host", e);
		} catch (SocketTimeoutException e) {
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.TimedOut, "Http request failed: Connection timed out.", e);
		} catch (SSLException e) {
			//SSL exception which is a generic superclass for any other SSL exceptions.
			//Though the details may be in the 'Cause' or the inner exceptions can be inspected to find more details.
			throw convertSSLExceptionToConnectionErrorException(e);
		} catch (ClosedChannelException e) {
			//Channel created stream on was closed at the time it was created
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the channel closed upon creation. See the inner exception for details.", e);
		} catch (EOFException e) {
			//The unexpected end to the transmission data, this could happen if, for example, while reading response data the server stops and closes the connection.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the unexpected end of file was encountered. See the inner exception for details.", e);
		} catch (InterruptedIOException e) {
			//Exception which indicates that an IO operation was interrupted and bytes may/may-not have been transferred.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as an IO operation interrupted. See the inner exception for details.", e);
		} catch (ObjectStreamException e) {
			//An serialization/deserialization error occurred
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as serialization/deserialization failed. See the inner exception for details.", e);
		} catch (ProtocolException e) {
			//Exception relating to the protocol used for making the request, for example, if the device loses all connectivity there may be some protocol errors.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as a protocol error was encountered. See the inner exception for details.", e);
		} catch (BindException e) {
			//Exception for trying to bind to an unavailable port, this is used if a second connection is created by accident on the same device for example.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the port cannot be bound. See the inner exception for details.", e);
		} catch (PortUnreachableException e) {
			//The remote server is not accepting connections even though the host is. Server may be down, there may be a firewall issue or API may have changed.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the port cannot be reached. See the inner exception for details.", e);
		} catch (NoRouteToHostException e) {
			//The host cannot be reached due to firewall rules or something similar...
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the host cannot be reached. See the inner exception for details.", e);
		} catch (SecurityException e) {
			//Device does not allow make HTTP requests (device may have been locked down by an administrator)
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the security operation not allowed. See the inner exception for details.", e);
		} catch (SocketException e) {
			//Should not be a problem as we have handled ConnectException above, this indicates the socket has encountered an error and may be reset.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed as the connection reset by peer. See the inner exception for details.", e);
		} catch (Exception e) {
			// Any remaining exception, including other IOExceptions and runtime exceptions, is
			// reported as Unknown with the original kept as cause.
			throw new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.Unknown, "Http request failed. See the inner exception for details.", e);
		} finally {
			if (httpConnection != null) {
				// Also runs after the return value is built, so the response must not depend on
				// the open connection.
				httpConnection.disconnect();
			}
		}
	}

	/**
	 * Returns the specified value if not null and not empty, otherwise the specified default value.
	 * @param value The value to test for null or empty.
	 * @param defaultValue The default value which should be used if the specified value is null or empty.
	 * @return The non-null, non-empty value, which may or may-not be the default value.
	 */
	private String getValueOrDefault(String value, String defaultValue) {
		// Example: (null, "GET") and ("", "GET") give "GET"; ("POST", "GET") gives "POST".
		return (value == null || value.isEmpty()) ? defaultValue : value;
	}

	/**
	 * Checks if the url is supported by the plugin
	 * @param url The url to check if supported.
     * @return Returns true if the url is supported otherwise false.
	 */
	private boolean isUrlSupported(URL url){
		try {
			URI uri = url.toURI();
			return SupportedUriSchemes.contains(uri.getScheme().toLowerCase());
		} catch (URISyntaxException e) {
			return false;
		}
	}

	/**
	 * Converts an SSL exception to a human readable connection exception message with a code which can be used to lookup the message.
	 * @param e The SSL exception which is to be converted to a human-readable format.
	 * @return A human readable connection error exception.
	 */
	private HttpRequestConnectionErrorException convertSSLExceptionToConnectionErrorException(SSLException e){

		//Inner exceptions (SSL Engine)
		Throwable innerException = e.getCause();

		//The identity of the peer could not be verified.
		if(innerException instanceof SSLPeerUnverifiedException){
			// These branches test the cause of e, except the SSLKeyException branch, which tests e
			// itself. An SSLPeerUnverifiedException thrown as e without such a cause reaches the
			// generic fallback.
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the peer identity cannot be verified. See the inner exception for details.",
					innerException
			);
		}
		else if(innerException instanceof SSLProtocolException){
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as an SSL protocol error was encountered. See the inner exception for details.",
					innerException
			);
		} else if(e instanceof SSLKeyException){
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as an invalid SSL key was presented. See the inner exception for details.",
					e
			);
		} else if(innerException instanceof CertificateException){
			//Use the certificate exception itself when it does not wrap another exception
			Throwable certificateCause = innerException.getCause() != null ? innerException.getCause() : innerException;
			// Passes the wrapped cause when there is one, otherwise the exception itself. For
			// example, a CertificateException wrapping a CertPathValidatorException becomes
			// ServerCertificateUntrusted, while a bare CertificateException reaches the
			// converter's final else.
			return convertCertificateExceptionToConnectionErrorException(certificateCause);
		} else { //Generic fallback
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL handshake failed. See the inner exception for details.",
					e
			);
		}
	}

	/**
	 * Converts a certificate exception to a human readable connection exception message with a code which can be used to lookup the message.
	 * @param e The certificate exception which is to be converted to a human-readable format.
	 * @return A human readable connection error exception.
	 */
	private static HttpRequestConnectionErrorException convertCertificateExceptionToConnectionErrorException(Throwable e){

		// Recurses down a chain of nested CertificateExceptions and classifies the innermost one,
		// stopping at the first cause that is not a CertificateException. The checks below are on
		// types that do not extend one another, so their order does not change the result.
		if(e.getCause() != null && e.getCause() instanceof CertificateException){
			//Unwrap any certificate exceptions
			return convertCertificateExceptionToConnectionErrorException(e.getCause());
		} else if(e instanceof CertificateEncodingException){
			//This exception would rarely occur during an SSL handshake as it means the server certificate is corrupted (has incorrect encoding),
			//however, it could occur from a man in the middle intercepting the request.
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL server certificate has incorrect encoding. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertificateExpiredException){
			// Only expired and not-yet-valid certificates get date-specific codes. The other
			// certificate failures use SecureConnectionFailed or ServerCertificateUntrusted.
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.ServerCertificateHasBadDate,
					"HTTP request failed as the SSL server certificate is expired. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertificateParsingException){
			//This exception is thrown when an exception occurred while reading server certificate
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL server certificate could not be read. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertificateNotYetValidException){
			//This covers the case where the due date for the certificate has not yet occurred
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.ServerCertificateNotYetValid,
					"HTTP request failed as the SSL server certificate is not yet valid. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertPathValidatorException){
			//If possible a more granular error should be returned,
			//this only indicates untrusted certificate.
			// The exception cause, CertPath and index should obtained and inspected to give a more specific message.
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.ServerCertificateUntrusted,
					"HTTP request failed as the SSL server certificate is not trusted. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertStoreException) {
			//This exception relates to a problem with accessing the certificate store on the local device,
			//if this occurs the device may be misconfigured (possibly when rooted)
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the certificate store could not be accessed to validate the SSL server certificate. See the inner exception for details.",
					e
			);
		} else if(e instanceof CertPathBuilderException){
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL server certificate not valid. See the inner exception for details.",
					e
			);
		} else if(e instanceof CRLException){
			//The server certificate has been revoked (i.e. cancelled or invalidated by the issuer, and there could be an attempted man in the middle)
			//Alternatively, this could be thrown if the revocation server cannot be reached to check if the certificate has been revoked.
			return new HttpRequestConnectionErrorException(HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL server certificate has been revoked, or the revocation server could not be reached. See the inner exception for details.",
					e
			);
		} else {
			// Reached by a plain CertificateException and by any cause that is none of the types
			// above.
			return new HttpRequestConnectionErrorException(
					HttpRequestConnectionErrorCode.SecureConnectionFailed,
					"HTTP request failed as the SSL server certificate is not valid. See the inner exception for details.",
					e
			);
		}
	}
}
