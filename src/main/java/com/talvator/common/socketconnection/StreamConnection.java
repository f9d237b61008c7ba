package com.talvator.common.socketconnection;

import com.talvator.common.AssertionHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InterruptedIOException;
import java.io.ObjectStreamException;
import java.net.BindException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.PortUnreachableException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.channels.ClosedChannelException;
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
import java.util.concurrent.Callable;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLKeyException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * A stream connection.
 */
public final class StreamConnection implements IStreamConnection {

	private static final int InitialReadBufferSize = 8192;

	/**
	 * Set by the constructor, and only after a secure socket has passed the hostname check. The
	 * two streams wrap this socket's own streams.
	 */
	private Socket socket;
	private DataInputStream inputStream;
	private DataOutputStream outputStream;

	/**
	 * Initializes a new instance of the StreamConnection class.
	 * @param host            The host to connect to.
	 * @param port            The port to connect to.
	 * @param isSecure        Boolean value indicating whether the connection should be secure.
	 * @throws IllegalArgumentException thrown when the host argument is null or empty.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be created or fails.
	 */
	public StreamConnection(String host, int port, boolean isSecure) throws IllegalArgumentException, WireDisconnectedException {
		AssertionHelper.notNullOrEmpty(host, "host");

		// The secure factory returns an SSLSocket, which the cast passed to verifyHostname relies
		// on.
		SocketFactory factory = (isSecure)
				? SSLSocketFactory.getDefault()
				: SocketFactory.getDefault();

		this.executeAndWrapExceptions("Stream connection", () -> {
			// The connection is made here. Failures such as an unknown host or a refused port are
			// turned into error codes by executeAndWrapExceptions.
			Socket socket = factory.createSocket(host, port);

			// The default SSL socket checks the certificate chain but not that it was issued for
			// this host, so the name is checked before the socket is kept.
			if (isSecure) {
				this.verifyHostname(host, (SSLSocket) socket);
			}

			this.socket = socket;

			this.outputStream = new DataOutputStream(socket.getOutputStream());
			this.inputStream = new DataInputStream(socket.getInputStream());

			return null;
		});
	}

	/**
	 * Closes the connection to the wire.
	 * @throws WireDisconnectedException thrown when a connection to the wire is released or cannot be established
	 * properly.
	 */
	@Override
	public void close()  throws WireDisconnectedException {
		// The fields are read once, before the operation runs. Closing the socket also closes its
		// input and output streams.
		final Socket currentSocket = this.socket;
		final DataOutputStream currentOutputStream = this.outputStream;
		final DataInputStream currentInputStream = this.inputStream;

		this.executeAndWrapExceptions("Close stream", () -> {
			currentSocket.close();
			currentOutputStream.close();
			currentInputStream.close();

			return null;
		});
	}

	/**
	 * Writes data to the stream.
	 * @param data         The data to write to the stream.
	 * @throws IllegalArgumentException thrown when provided data is null.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be established or is released.
	 */
	@Override
	public void write(byte[] data) throws IllegalArgumentException, WireDisconnectedException {
		AssertionHelper.notNull(data, "data");

		final DataOutputStream currentOutputStream = this.outputStream;

		this.executeAndWrapExceptions("Write to stream", () -> {
			currentOutputStream.write(data);
			// Flushes so the bytes leave the buffer now rather than waiting for later writes.
			currentOutputStream.flush();

			return null;
		});
	}

	/**
	 * Reads data from the stream.
	 * @param length   The length of the data to read.
	 * @return         The data that was read.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be established or is released.
	 */
	@Override
	public byte[] read(int length) throws WireDisconnectedException {
		final DataInputStream currentInputStream = this.inputStream;

		// A length of 0 returns an empty array. A negative length fails when the buffer is
		// allocated and is reported as code 199.
		return this.executeAndWrapExceptions("Stream read", () -> {
			// The buffer starts small and grows as bytes arrive, so a length that the peer declares
			// takes no more memory than the bytes it actually sends.
			byte[] buffer = new byte[Math.min(length, InitialReadBufferSize)];
			// One read may return fewer bytes than asked, so the loop keeps filling the rest of
			// the buffer until it holds length bytes.
			int bytesRead = currentInputStream.read(buffer, 0, buffer.length);
			int totalBytesRead = bytesRead;

			// A -1 at end of stream ends the loop. Adding it keeps the total below length, so the
			// check below throws 203. Example: with length 10, reads of 6 then -1 give a total of
			// 5.
			while (bytesRead != -1 && totalBytesRead < length) {
				if (totalBytesRead == buffer.length) {
					buffer = Arrays.copyOf(buffer, (int) Math.min(length, 2L * buffer.length));
				}
				bytesRead = currentInputStream.read(buffer, totalBytesRead, buffer.length - totalBytesRead);
				totalBytesRead += bytesRead;
			}

			if (totalBytesRead < length) {
				throw new WireDisconnectedException(203, "Stream read failed. Did not " +
						"read the full message.");
			}

			return buffer;
		});
	}

	/******************************************************************************************************************/
	/* PRIVATE HELPERS                                                                                                */
	/******************************************************************************************************************/

	/**
	 * Verifies whether a host is related to the certificate.
	 * @param hostname        The hostname to verify.
	 * @param socket          The socket to verify the hostname against.
	 * @throws SSLException   If verification fails.
	 */
	private void verifyHostname(String hostname, SSLSocket socket) throws SSLException {
		// getSession() runs the handshake if it has not run yet, so the peer certificate is there
		// to check.
		SSLSession session = socket.getSession();

		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
			// Thrown as an SSLException with no cause, so getSslException maps it to code 110.
			throw new SSLHandshakeException(String.format("Invalid certificate subject. Expected: '%s'. Found: '%s'.", hostname, session.getPeerPrincipal()));
		}
	}

	/**
	 * Executes an operation on the wire and wraps its exceptions.
	 * @param operationName The name of the operation.
	 * @param operation     The operation to execute.
	 * @return              The result of the operation.
	 * @throws WireDisconnectedException thrown when a connection to the wire cannot be established or is released.
	 */
	private <TResult> TResult executeAndWrapExceptions(String operationName, Callable<TResult> operation) throws WireDisconnectedException {
		// Catch order matters. Subclasses come before their parents: BindException,
		// ConnectException, NoRouteToHostException and PortUnreachableException come before
		// SocketException. Everything comes before the final Exception, which maps to 199.
		try {
			return operation.call();
		}
		catch (WireDisconnectedException exception) {
			// Rethrown unchanged, so a code set inside the operation, such as 203 from read, is
			// not rewrapped as 199.
			throw exception;
		}
		//generic IO exceptions
		catch (UnknownHostException exception) {
			throw new WireDisconnectedException(101, operationName + " failed: Unknown host address.", exception);
		}
		catch (ClosedChannelException exception) {
			throw new WireDisconnectedException(102, operationName + " failed: Channel closed upon creation.", exception);
		}
		catch (EOFException exception) {
			// Shares code 102 with a closed channel.
			throw new WireDisconnectedException(102, operationName + " failed: Unexpected end of file.", exception);
		}
		catch (InterruptedIOException exception) {
			// Socket timeouts land here too, as SocketTimeoutException is an
			// InterruptedIOException.
			throw new WireDisconnectedException(103, operationName + " failed: IO operation interrupted.", exception);
		}
		catch (ObjectStreamException exception) {
			throw new WireDisconnectedException(104, operationName + " failed: Serialization/Deserialization failed.", exception);
		}
		catch (ProtocolException exception) {
			throw new WireDisconnectedException(105, operationName + " failed: Protocol error.", exception);
		}
		catch (BindException exception) {
			throw new WireDisconnectedException(106, operationName + " failed: Cannot bind to port.", exception);
		}
		catch (ConnectException exception) {
			throw new WireDisconnectedException(107, operationName + " failed: Connection cannot be established on port.", exception);
		}
		catch (NoRouteToHostException exception) {
			throw new WireDisconnectedException(108, operationName + " failed: Host cannot be reached.", exception);
		}
		catch (PortUnreachableException exception) {
			throw new WireDisconnectedException(109, operationName + " failed: Port cannot be reached.", exception);
		}
		//SSL exceptions
		catch(SSLException exception) {
			// SSL failures get their own codes, and their messages start with a fixed "Stream
			// connection" text instead of the operation name.
			throw this.getSslException(exception);
		}
		catch(SecurityException exception) {
			throw new WireDisconnectedException(114, operationName + " failed: Security operation not allowed.", exception);
		}
		catch(IllegalArgumentException exception) {
			// Socket creation rejects a port outside 0 to 65535 with this exception.
			throw new WireDisconnectedException(115, operationName + " failed: Please check if port is within allowed limits.", exception);
		}
		//socket exceptions
		catch(SocketException exception) {
			throw new WireDisconnectedException(118, operationName + " failed: Connection reset by peer", exception);
		}
		//default
		catch (Exception exception) {
			throw new WireDisconnectedException(199, operationName + " failed.", exception);
		}
	}

	/**
	 * Maps a certificate failure to a 3xx code. The chain is followed down while each cause is a
	 * CertificateException, and the deepest one picks the code. A type not listed gives 303.
	 */
	private WireDisconnectedException convertCertificateExceptionToWireDisconnectedException(Throwable certificateException) {
		// seek for the deepest certificate exception in the certificate exception chain
		if (certificateException.getCause() != null && certificateException.getCause() instanceof CertificateException) {
			return convertCertificateExceptionToWireDisconnectedException(certificateException.getCause());
		}

		// turn the deepest certificate exception into a wire disconnected exception representation
		if (certificateException instanceof CertificateEncodingException) {
			return new WireDisconnectedException(304,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertificateExpiredException) {
			return new WireDisconnectedException(301,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertificateParsingException) {
			return new WireDisconnectedException(306,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertificateNotYetValidException) {
			return new WireDisconnectedException(302,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertPathValidatorException) {
			return new WireDisconnectedException(305,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertPathBuilderException) {
			return new WireDisconnectedException(307,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CertStoreException) {
			return new WireDisconnectedException(308,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		if (certificateException instanceof CRLException) {
			return new WireDisconnectedException(309,
					"Stream connection failed: SSL server certificate not valid.", certificateException);
		}

		return new WireDisconnectedException(303, "Stream connection failed: SSL server " +
				"certificate not valid.", certificateException);
	}

	/**
	 * The cause is checked before the exception itself, so a wrapped peer-verification, protocol
	 * or certificate failure wins over the outer type. Anything unmatched becomes 110.
	 */
	private WireDisconnectedException getSslException(SSLException exception) {
		Throwable cause = exception.getCause();

		if (cause instanceof SSLPeerUnverifiedException) {
			return new WireDisconnectedException(112, "Stream connection failed: Peer identify cannot be verified.", cause);
		}

		if (cause instanceof SSLProtocolException) {
			return new WireDisconnectedException(113, "Stream connection failed: SSL protocol error.", cause);
		}

		if (cause instanceof CertificateException) {
			return this.convertCertificateExceptionToWireDisconnectedException(cause);
		}

		if (exception instanceof SSLKeyException) {
			return new WireDisconnectedException(111, "Stream connection failed: Invalid SSL key.", exception);
		}

		if (exception instanceof SSLPeerUnverifiedException) {
			return new WireDisconnectedException(112, "Stream connection failed: Peer identify cannot be verified.", exception);
		}

		if (exception instanceof SSLProtocolException) {
			return new WireDisconnectedException(113, "Stream connection failed: SSL protocol error.", exception);
		}

		return new WireDisconnectedException(110, "Stream connection failed: SSL handshake failed.", exception);
	}
}
