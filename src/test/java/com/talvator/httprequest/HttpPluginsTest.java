/*
 * Runs the HTTP request and file download plugins through the app harness against a real
 * HttpServer on a loopback port that the OS picks. The @Before method starts the server, then
 * resets process state and starts the harness. The @After method closes the harness, then stops
 * the server. The server answers three fixed paths and sends 404 with a short body for any other
 * path. The tests use these paths and a port known to be closed to check success payloads, HTTP
 * error reports, connection errors, and rejected arguments and actions.
 */
package com.talvator.httprequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.talvator.AppHarness;
import com.talvator.util.httprequest.HttpRequestConnectionErrorCode;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.cordova.PluginResult;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** HttpRequestPlugin and FileDownloadPlugin against an HTTP server on this machine. */
@RunWith(RobolectricTestRunner.class)
public class HttpPluginsTest {

    /**
     * Served as-is by /bytes and compared byte for byte after base64 decoding, so changing it
     * changes what downloadReturnsTheBodysBytes expects.
     */
    private static final byte[] Binary = {0, 1, (byte) 0xff, (byte) 0x80, 'a', 0};

    private HttpServer server;
    private String base;
    private AppHarness app;

    @Before
    public void start() throws Exception {
        // Port 0 lets the OS choose a free port, and a backlog of 0 asks HttpServer for the system
        // default; the chosen port is read back below.
        this.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        this.server.createContext("/", exchange -> {
            byte[] body;
            int status = 200;
            // Routing looks only at the path, so a query string never changes which branch
            // answers.
            switch (exchange.getRequestURI().getPath()) {
                case "/text":
                    body = "hello".getBytes(StandardCharsets.UTF_8);
                    break;
                case "/echo":
                    // The reply joins method, first Content-Type value and the UTF-8 body with
                    // single spaces; a request with no Content-Type gives the text "null" in that
                    // slot through string concatenation.
                    body = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
                            + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/bytes":
                    body = Binary;
                    break;
                default:
                    status = 404;
                    body = "not here".getBytes(StandardCharsets.UTF_8);
            }
            // The declared length must match the bytes written; in HttpServer a length of 0 would
            // mean a chunked reply, but every body here is at least five bytes.
            exchange.sendResponseHeaders(status, body.length);
            // Closing the response stream ends the exchange, so the client sees the reply
            // complete.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        this.server.start();
        // Every test URL is built from this, using the port the server actually bound.
        this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();
        // Called before start() in every test class here, so state left by an earlier test does
        // not reach this one.
        AppHarness.resetProcessState();
        this.app = AppHarness.start();
    }

    @After
    public void stop() {
        this.app.close();
        // A delay of 0 stops the server at once without waiting for open exchanges.
        this.server.stop(0);
    }

    /**
     * A listener is bound on an OS-chosen loopback port and closed when the try block returns, so
     * the port has no listener and a connection to it is refused.
     */
    private static int closedPort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    /**
     * The args string is a JSON array passed through unchanged, and the result comes back as a
     * harness Message.
     */
    private AppHarness.Message request(String args) {
        return this.app.call("HttpRequestPlugin", "request", args);
    }

    @Test
    public void requestReturnsTheServersAnswer() throws Exception {
        // Only the URL is given; method, body and content type are left to the plugin.
        AppHarness.Message result = this.request("[\"" + this.base + "/text\"]");
        assertTrue(result.ok);
        JSONObject response = result.json();
        assertEquals("hello", response.getString("responseText"));
        assertEquals(200, response.getInt("httpStatusCode"));
        // The status message is the reason phrase HttpServer sends for status 200.
        assertEquals("OK", response.getString("httpStatusMessage"));
    }

    @Test
    public void requestSendsItsBodyAndContentType() throws Exception {
        // Arguments go by position (URL, method, body, content type); the echo path returns the
        // last three, so the expected text shows all of them arriving.
        AppHarness.Message result = this.request("[\"" + this.base + "/echo\", \"POST\", \"{\\\"a\\\":1}\", \"application/json\"]");
        assertTrue(result.ok);
        assertEquals("POST application/json {\"a\":1}", result.json().getString("responseText"));
    }

    @Test
    public void requestReportsHttpAndConnectionErrorsAndBadArguments() throws Exception {
        // A 404 gives an error result that still carries the status, and responseText is empty
        // although the server sent "not here".
        AppHarness.Message notFound = this.request("[\"" + this.base + "/missing\"]");
        assertFalse(notFound.ok);
        assertEquals(404, notFound.json().getInt("httpStatusCode"));
        assertEquals("", notFound.json().getString("responseText"));

        // A refused connection is reported by connectionErrorCode and a message rather than by an
        // HTTP status.
        JSONObject refused = this.request("[\"http://127.0.0.1:" + closedPort() + "/\"]").json();
        assertEquals(HttpRequestConnectionErrorCode.CannotConnectToHost.getErrorCode(), refused.getInt("connectionErrorCode"));
        assertTrue(refused.has("connectionErrorMessage"));

        // A non-HTTP scheme gets its own error code, distinct from a failed connection.
        JSONObject ftp = this.request("[\"ftp://127.0.0.1/file\"]").json();
        assertEquals(HttpRequestConnectionErrorCode.UnsupportedUrl.getErrorCode(), ftp.getInt("connectionErrorCode"));

        // An unparseable URL and an empty argument array both fail with the same fixed text.
        for (String bad : new String[] {"[\"not a url\"]", "[]"}) {
            AppHarness.Message invalid = this.request(bad);
            assertFalse(invalid.ok);
            assertEquals("HTTP Request cannot be initiated due to invalid arguments.", invalid.text());
        }

        // An unknown action name yields INVALID_ACTION; the harness reports status as the enum's
        // ordinal, so the comparison uses ordinal().
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), this.app.call("HttpRequestPlugin", "fetch", "[]").status);
    }

    @Test
    public void downloadReturnsTheBodysBytes() throws Exception {
        AppHarness.Message result = this.app.call("FileDownloadPlugin", "download", "[\"" + this.base + "/bytes\"]");
        assertTrue(result.ok);
        // The raw payload is checked before text() is used, and text() must be base64 that decodes
        // back to Binary exactly.
        assertEquals('A', result.payload.charAt(0));
        assertArrayEquals(Binary, Base64.getDecoder().decode(result.text()));
    }

    @Test
    public void downloadReportsHttpAndConnectionErrors() throws Exception {
        String missing = this.base + "/missing";
        AppHarness.Message notFound = this.app.call("FileDownloadPlugin", "download", "[\"" + missing + "\"]");
        assertFalse(notFound.ok);
        JSONObject httpError = notFound.json();
        // For an HTTP error status the code is 3, with the source URL, status and body included; a
        // failed connection below gives code 2 instead.
        assertEquals(3, httpError.getInt("code"));
        assertEquals(missing, httpError.getString("source"));
        assertEquals(404, httpError.getInt("httpStatus"));
        assertTrue(httpError.has("body"));

        String refused = "http://127.0.0.1:" + closedPort() + "/file";
        JSONObject connectionError = this.app.call("FileDownloadPlugin", "download", "[\"" + refused + "\"]").json();
        assertEquals(2, connectionError.getInt("code"));
        assertEquals(refused, connectionError.getString("source"));
        // The connection failure carries a non-empty exception text and no HTTP status.
        assertTrue(connectionError.getString("exception").length() > 0);

        // The download plugin rejects any action it does not handle, such as upload, with
        // INVALID_ACTION.
        assertEquals(PluginResult.Status.INVALID_ACTION.ordinal(), this.app.call("FileDownloadPlugin", "upload", "[]").status);
    }
}
