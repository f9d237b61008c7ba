/*
 * Downloads the resource at a URL for a Cordova JavaScript caller and returns its body. execute
 * sends the "download" action to download, which checks the first argument as a URL on the calling
 * thread and then runs doDownload on Cordova's thread pool. doDownload performs the request
 * through HttpRequest. createPluginResultData turns the outcome into either the raw response bytes
 * for a 2xx status or a JSON error object carrying a code, the source URL and the body, HTTP
 * status or exception text. createPluginResult wraps that data in a PluginResult whose status
 * follows the HTTP status.
 */
package com.talvator.filedownload;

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
 * Implementation for the file download plugin which supports a single
 * download request which sends a HTTP request to a resource specified on a URL.
 */
public final class FileDownloadPlugin extends CordovaPlugin {

    private static final Logger Logger = LoggerFactory.getLogger(FileDownloadPlugin.class);

    /**
     * Keys of the error JSON built by the five-argument createPluginResultData. Every key except
     * the code is left out when its value is null.
     */
    private static final String FileDownloadErrorCodeJsonKey = "code";
    private static final String FileDownloadErrorSourceUrlJsonKey = "source";
    private static final String FileDownloadErrorHttpResponseBodyJsonKey = "body";
    private static final String FileDownloadErrorHttpResponseStatusJsonKey = "httpStatus";
    private static final String FileDownloadErrorExceptionJsonKey = "exception";

    /**
     * Error codes sent to the client when the plugin operation fails.
     */
    private static class PluginErrorCodes {
        /**
         * A connection error prevented the request from being completed.
         */
        static final int ConnectionError = 2;

        /**
         * The server returned with an error http status code indicating that the file could not be downloaded.
         */
        static final int HttpFailure = 3;
    }

    /**
     * Names of the supported actions.
     */
    private static class MethodNames {
        /**
         * Must match the action string passed from JavaScript exactly.
         */
        static final String Download = "download";
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        // Any action other than "download" falls through to return false, which Cordova reports as
        // an unknown action.
        switch (action) {
            case MethodNames.Download:
                this.download(data, callbackContext);
                return true;
            default:
                break;
        }

        return false;
    }

    private void download(JSONArray data, final CallbackContext callbackContext) {
        Logger.info("Handling client request to initiate an file download operation");

        final URL requestUrl;
        try {
            // getString throws JSONException for a missing index, and new URL throws
            // MalformedURLException for text with no known protocol, such as "example.com/file".
            // Both failures are answered at once, before any pool thread is used.
            String url = data.getString(0);
            requestUrl = new URL(url);
        } catch (JSONException e) {
            Logger.error("Skipping initiating file download operation due to invalid arguments.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "File download operation cannot be initiated due to invalid arguments."));

            return;
        } catch (MalformedURLException e) {
            Logger.error("Skipping initiating file download operation due to a malformed URL.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "File download operation cannot be initiated due to a malformed URL."));

            return;
        }

        Logger.info("Launching the file download operation in a new thread.");

        // The network call runs on a pool thread, and the callback is answered from that thread
        // once the request finishes.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                doDownload(requestUrl, callbackContext);
            }
        });
    }

    private void doDownload(URL requestUrl, final CallbackContext callbackContext) {
        Logger.info("Starting file download operation.");

        HttpRequest request = new HttpRequest(requestUrl);

        try {
            Logger.info("Starting execution of the http request, url: {}", requestUrl.toString());
            HttpResponse response = request.execute();
            Logger.info("Finished executing http request.");

            // Can throw IOException while reading the body or JSONException while building the
            // error object. Both are caught below and answered with a plain message.
            Object data = createPluginResultData(requestUrl, response);

            // Uses the same 2xx test as createPluginResultData, so an OK result carries bytes and
            // an ERROR result carries JSON. For example, 200 sends the body bytes with OK, while
            // 404 sends {"code":3,"source":...,"body":...,"httpStatus":404} with ERROR.
            callbackContext.sendPluginResult(createPluginResult(isHttpStatusSuccessful(response.getHttpStatusCode())
                    ? PluginResult.Status.OK : PluginResult.Status.ERROR, data));

        } catch (JSONException e) {
            Logger.error("Failed to create plugin result data as the JSON could not be marshaled.", e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "Failed to create plugin error object as the JSON could not be marshaled."));
        } catch (IOException e) {
            Logger.error("Failed to create result data due to a failure when converting the content of the " +
                            "response to a string.",
                    e);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "Failed to create result data due to a failure when converting the content of the " +
                            "response to a string."));
        } catch (HttpRequestConnectionErrorException e) {
            // The file download operation failed with a connection error.
            Logger.error("HTTP Request failed due to a connection error.", e);
            Object data;

            // If the connection-error JSON cannot be built, a plain message string is sent in its
            // place, so the caller still gets an ERROR result.
            try {
                data = createPluginResultData(requestUrl, e);
            } catch (JSONException e1) {
                Logger.error("Failed to create plugin result data from http request connection error as the JSON could not be marshaled.", e1);
                data = "Failed to create plugin result data from http request connection error as the JSON could not be marshaled.";
            }

            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR, data));
        }
    }

    private static boolean isHttpStatusSuccessful(int httpStatus) {
        // Integer division keeps only the hundreds digit. 200 and 299 give 2 and count as success,
        // while 199 gives 1 and 302 gives 3 and count as failure.
        return httpStatus / 100 == 2;
    }

    /**
     * byte[] is tested before the other types so that a successful download reaches JavaScript as
     * binary data rather than as text.
     */
    private static PluginResult createPluginResult(PluginResult.Status status, Object data) {
        if (data == null) {
            return new PluginResult(status);
        }

        if (data instanceof byte[]) {
            return new PluginResult(status, (byte[]) data);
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
     * A connection failure has no response, so the body and status are passed as null and left
     * out. The JSON holds code 2, the source URL and the exception text.
     */
    private static Object createPluginResultData(URL requestUrl, HttpRequestConnectionErrorException e) throws JSONException {
        return createPluginResultData(PluginErrorCodes.ConnectionError, requestUrl.toString(), null, null, e);
    }

    /**
     * Reads the whole response stream in both cases: as raw bytes on success, or decoded as UTF-8
     * text for the error body otherwise.
     */
    private static Object createPluginResultData(URL requestUrl, HttpResponse response) throws JSONException, IOException {
        if (isHttpStatusSuccessful(response.getHttpStatusCode())) {
            return StreamHelper.toByteArray(response.getResponseData());
        }

        return createPluginResultData(
                PluginErrorCodes.HttpFailure,
                requestUrl.toString(),
                StreamHelper.toString(response.getResponseData(), StandardCharsets.UTF_8.name()),
                response.getHttpStatusCode(),
                null);
    }

    /**
     * errorCode is always written. For the exception key, getMessage is used unless it is null or
     * empty, in which case toString is used, so an exception without a message still reports at
     * least its class name.
     */
    private static Object createPluginResultData(int errorCode, String sourceUrl, String httpResponseBody, Integer httpStatus, Throwable exception) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(FileDownloadErrorCodeJsonKey, errorCode);

        if (sourceUrl != null) {
            json.put(FileDownloadErrorSourceUrlJsonKey, sourceUrl);
        }

        if (httpResponseBody != null) {
            json.put(FileDownloadErrorHttpResponseBodyJsonKey, httpResponseBody);
        }

        if (httpStatus != null) {
            json.put(FileDownloadErrorHttpResponseStatusJsonKey, httpStatus);
        }

        if (exception != null) {
            String exceptionMessage = exception.getMessage();
            json.put(FileDownloadErrorExceptionJsonKey, exceptionMessage == null || exceptionMessage.isEmpty() ? exception.toString() : exceptionMessage);
        }

        return json;
    }
}
