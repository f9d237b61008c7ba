/*
 * Performs an HTTP request for a Cordova JavaScript caller and returns the response as JSON.
 * execute sends "request" to request, which reads the URL, method, body and content type from the
 * argument array and passes them to doHttpRequest on Cordova's thread pool. doHttpRequest runs an
 * HttpRequest and answers with the response text, status code and status message. It uses OK for a
 * 2xx status and ERROR otherwise, or sends a connection-error object when the connection fails.
 * Argument, JSON and I/O failures end in an ERROR result with a message string.
 */
package com.talvator.httprequest;

import com.talvator.common.StreamHelper;
import com.talvator.util.httprequest.HttpRequest;
import com.talvator.util.httprequest.HttpRequestConnectionErrorException;
import com.talvator.util.httprequest.HttpResponse;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation for the HTTP Request plugin which supports a single
 * request which sends a HTTP Request to a resource specified on a URL.
 */
public final class HttpRequestPlugin extends CordovaPlugin {

    private static final Logger Logger = LoggerFactory.getLogger(HttpRequestPlugin.class);

    // JSON keys definitions
    private static final String HttpResponseTextJsonKey = "responseText";
    /**
     * Keys of the JSON sent for any completed response, whatever its status.
     */
    private static final String HttpStatusCodeJsonKey = "httpStatusCode";
    private static final String HttpStatusMessageJsonKey = "httpStatusMessage";
    /**
     * Keys of the JSON sent when the connection itself fails.
     */
    private static final String ConnectionErrorCodeJsonKey = "connectionErrorCode";
    private static final String ConnectionErrorMessageJsonKey = "connectionErrorMessage";

    /**
     * Names of the supported actions.
     */
    private static class MethodNames {
        static final String Request = "request";
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        // Any action other than "request" returns false, which Cordova reports as an unknown
        // action.
        switch (action) {
            case MethodNames.Request:
                this.request(data, callbackContext);
                return true;
            default:
                break;
        }

        return false;
    }

    private void request(JSONArray data, final CallbackContext callbackContext) {
        Logger.info("Handling client request to initiate an HTTP request.");

        final URL requestUrl;
        final String requestMethod;
        final String requestData;
        final String requestContentType;
        try {
            // Only the URL is required, and getString throws JSONException when index 0 is
            // missing. optString returns an empty string for an absent method, body or content
            // type at indices 1 to 3, so HttpRequest receives "" rather than null for any of them.
            String url = data.getString(0);
            requestUrl = new URL(url);

            requestMethod = data.optString(1);
            requestData = data.optString(2);
            requestContentType = data.optString(3);
        } catch (JSONException e) {
            Logger.error("Skipping initiating HTTP request due to invalid arguments.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "HTTP Request cannot be initiated due to invalid arguments."));

            return;
        } catch (MalformedURLException e) {
            Logger.error("Skipping initiating HTTP request due to a malformed URL.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "HTTP Request cannot be initiated due to invalid arguments."));

            return;
        }

        Logger.info("Launching the http request operation in a new thread.");

        // The request runs on a pool thread, and the callback is answered from there once it
        // completes.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                doHttpRequest(requestUrl, requestMethod, requestData, requestContentType, callbackContext);
            }
        });
    }

    private void doHttpRequest(URL requestUrl, String requestMethod, String requestData, String requestContentType,
                               final CallbackContext callbackContext) {
        Logger.info("Creating http request object.");

        HttpRequest request = new HttpRequest(requestUrl, requestMethod, requestData, requestContentType);

        try {
            Logger.debug("Starting execution of the http request with url='{}', method='{}' and contentType='{}'",
                    requestUrl.toString(), requestMethod, requestContentType);

            HttpResponse response = request.execute();

            Logger.debug("Finished executing http request.");

            // The body is decoded into JSON whatever the status; the 2xx test below only picks OK
            // or ERROR. For example, a 500 response sends
            // {"responseText":...,"httpStatusCode":500,"httpStatusMessage":...} with ERROR.
            Object data = createPluginResultData(response);

            callbackContext.sendPluginResult(createPluginResult(isHttpStatusSuccessful(response.getHttpStatusCode())
                    ? PluginResult.Status.OK : PluginResult.Status.ERROR, data));
        } catch (HttpRequestConnectionErrorException e) {
            // The http request operation failed with a connection error.
            Logger.error("HTTP Request failed due to a connection error.", e);
            // Set before the try because the empty catch below leaves data unchanged. This string
            // is therefore sent if building the connection-error JSON throws.
            Object data = "Failed to create plugin error object as the JSON could not be marshaled.";

            try {
                data = createPluginResultData(e);
            } catch (JSONException ignored) {
            }

            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR, data));
        } catch (JSONException e) {
            Logger.error("Failed to create result data object as the JSON could not be marshaled.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "Failed to create result data object as the JSON could not be marshaled."));
        } catch (IOException e) {
            Logger.error("Failed to create result data due to a failure when converting the content of the " +
                            "response to a string.",
                    e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "Failed to create result data due to a failure when converting the content of the " +
                            "response to a string."));
        }
    }

    /**
     * Unlike the download plugin there is no byte[] branch, so the payload is always text or JSON.
     */
    private static PluginResult createPluginResult(PluginResult.Status status, Object data) {
        if (data == null) {
            return new PluginResult(status);
        }

        if (data instanceof String) {
            return new PluginResult(status, (String) data);
        }

        if (data instanceof JSONObject) {
            return new PluginResult(status, (JSONObject) data);
        }

        return new PluginResult(status, data.toString());
    }

    /**
     * Reads the whole response stream as UTF-8. An IOException while reading propagates to the
     * IOException branch in doHttpRequest.
     */
    private static Object createPluginResultData(HttpResponse response) throws JSONException, IOException {
        String responseText = StreamHelper.toString(response.getResponseData(), StandardCharsets.UTF_8.name());
        int statusCode = response.getHttpStatusCode();
        String statusMessage = response.getResponseMessage();

        JSONObject json = new JSONObject();
        json.put(HttpResponseTextJsonKey, responseText);
        json.put(HttpStatusCodeJsonKey, statusCode);
        json.put(HttpStatusMessageJsonKey, statusMessage);
        return json;
    }

    private static Object createPluginResultData(HttpRequestConnectionErrorException e) throws JSONException {
        JSONObject json = new JSONObject();
        // Stores the error code taken from the exception together with its message. org.json's put
        // removes a key whose value is null, so a null message leaves connectionErrorMessage out.
        json.put(ConnectionErrorCodeJsonKey, e.getErrorCode().getErrorCode());
        json.put(ConnectionErrorMessageJsonKey, e.getMessage());
        return json;
    }

    private static boolean isHttpStatusSuccessful(int httpStatus) {
        // Integer division keeps the hundreds digit, so only statuses 200 to 299 count as success.
        // For example, 204 gives 2, while 304 gives 3.
        return httpStatus / 100 == 2;
    }
}
