package com.talvator.urllauncher;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cordova plugin allowing (and allowed) Cordova-based-and-hosted JavaScript to open URLs on Android.
 */
public class UrlLauncherPlugin extends CordovaPlugin {

    /**
     * The instance of the logger to use for the Url Launcher plugin.
     */
    private final static Logger Logger = LoggerFactory.getLogger(UrlLauncherPlugin.class);

    /**
     * Keys of the JSON error object built by createPluginErrorData and sent to JavaScript as the
     * error payload.
     */
    private static final String ErrorCodeKey = "errorCode";
    private static final String ErrorMessageKey = "errorMessage";

    /**
     * Action names are matched exactly against the action passed to execute, so "openUrl" or
     * "OPENURL" is not recognised.
     */
    private static class MethodNames {
        static final String OpenUrl = "openurl";
    }

    /**
     * These numbers are what JavaScript receives as errorCode, so changing one changes the value
     * callers see.
     */
    private static class ErrorCodes {
        static final int NO_URL_SPECIFIED = 5;
        static final int INVALID_URL = 10;
        static final int CANNOT_OPEN_URL = 15;
        //Default so that this code path always sends a plugin result
        static final int UNKNOWN = 20;
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) {

        // Returning false tells Cordova the action is unknown. A null action throws
        // NullPointerException from the switch on a String.
        switch (action)
        {
            case MethodNames.OpenUrl:
            {
                // openUrl always sends its own result, either at once on bad input or later from a
                // pool thread, so true is returned in every case.
                openUrl(data, callbackContext);
                return true;
            }
            default:
            {
                return false;
            }
        }
    }

    /**
     * Attempts to open the url specified in the Javascript request.
     * The request will begin asynchronously and the Url Launcher plugin can respond immediately upon returning true.
     * @param data A JSONArray containing the argument specifying the url to open.
     * @param callbackContext A callback context which can be used to notify cordova of success/failure.
     */
    private void openUrl(JSONArray data, final CallbackContext callbackContext) {
        //Handle parsing / reading inputs synchronously ensuring that any plugin results resulting from these errors can be returned immediately.
        Logger.debug("Handling request to open url.");
        final Uri uri;
        try {
            // getString throws JSONException when the array has no element at index 0. That case
            // lands in the INVALID_URL branch, not NO_URL_SPECIFIED.
            if(data.getString(0).isEmpty()) {
                Logger.error("Skipping request to open url: Url not specified.");
                Object pluginErrorData = createPluginErrorData(ErrorCodes.NO_URL_SPECIFIED, "Url not specified.");
                PluginResult result = createPluginResult(PluginResult.Status.ERROR, pluginErrorData);
                callbackContext.sendPluginResult(result);
                return;
            }

            // Uri.parse does not validate, so any non-empty string gets past here. An unusable URL
            // shows up later as CANNOT_OPEN_URL or UNKNOWN.
            uri = Uri.parse(data.getString(0));
        } catch (JSONException e) {
            Logger.error("Skipping request to open url as an error occurred while parsing the URL.", e);
            // Fallback payload, so an error result is still sent if building the JSON object
            // fails.
            Object pluginErrorData = "Failed to create plugin error object as the JSON could not be marshaled.";
            try {
                pluginErrorData = createPluginErrorData(ErrorCodes.INVALID_URL, "Failed to parse url.");
            } catch (JSONException je) {
                //Nested try-catch should be unnecessary
            }
            PluginResult result = createPluginResult(PluginResult.Status.ERROR, pluginErrorData);
            callbackContext.sendPluginResult(result);
            return;
        }

        //TODO: Is PluginResult really asynchronous?
        Logger.debug("Launching the open url operation in a new thread.");
        // The intent is resolved and started on Cordova's thread pool, so execute returns before
        // the URL is opened and the result arrives later.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                doOpenUri(uri, callbackContext);
            }
        });
    }

    /**
     * Performs the logic of for the open URI request.
     * Any plugin result should be send on the provided callback context.
     * @param uri The uri to open
     * @param callbackContext The callback context on which to send any plugin results.
     */
    private void doOpenUri(Uri uri, CallbackContext callbackContext) {

        try {
            // Sanity check to ensure the intent can be resolved,
            // if not return a CANNOT_OPEN_URL with an additional data and resolve the promise.
            Activity activity = cordova.getActivity(); //TODO: What is cordova activity and is it thread safe to use from a different thread?
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // Without this check startActivity would throw ActivityNotFoundException. That would
            // be reported as UNKNOWN instead of CANNOT_OPEN_URL.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Logger.error("Skipping request to open url as device cannot resolve an activity component which can handle the intent.");
                Object pluginErrorData = "Failed to create plugin error object as the JSON could not be marshaled.";
                try {
                    pluginErrorData = createPluginErrorData(
                            ErrorCodes.CANNOT_OPEN_URL,
                            "Url cannot be opened as no suitable activity which can handle the intent was found."
                    );
                } catch (JSONException e) {
                    /* Exception ignored. Not end of the world that the data could not be marshaled */
                }
                PluginResult result = createPluginResult(PluginResult.Status.ERROR, pluginErrorData);
                callbackContext.sendPluginResult(result);
                return;
            } else {
                activity.startActivity(intent);

                //If successful then return success
                //No sure if a response must always be returned before end of method is reached to which an exception is thrown when this happens.
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));
                return;
            }
        } catch (Throwable t) {
             // Catching Throwable means a result is still sent when anything above throws,
             // including runtime errors from startActivity on this pool thread.
             Logger.error("Failed to open url due to an unknown error.", t);
            Object pluginErrorData = "Failed to create plugin error object as the JSON could not be marshaled.";
            try {
                pluginErrorData = createPluginErrorData(
                        ErrorCodes.UNKNOWN,
                        "Url cannot be opened due to an unknown error."
                );
            } catch (JSONException e) {
                /* Exception ignored. Not end of the world that the details of the inner exception could not be marshaled */
            }
            PluginResult result = createPluginResult(PluginResult.Status.ERROR, pluginErrorData);
            callbackContext.sendPluginResult(result);
            return;
        }
    }

    //TODO: This is a candidate for being refactored and extracted into a class to be reused by other plugins.

    /**
     * Creates a plugin result with the given status and data.
     * @param status The status of the plugin result i.e. success failure.
     * @param data An optional data object which is to be associated with the plugin result. Can be a JSON object, a string, or otherwise its to string will be used.
     * @return A new {@link PluginResult}
     */
    private static PluginResult createPluginResult(PluginResult.Status status, Object data) {
        // Null sends a result with no payload. Types other than String and JSONObject are sent as
        // their toString text.
        if(data == null) {
            return new PluginResult(status);
        } else if(data instanceof String) {
            return new PluginResult(status, (String)data);
        } else if(data instanceof JSONObject) {
            return new PluginResult(status, (JSONObject)data);
        } else {
            return new PluginResult(status, data.toString());
        }
    }

    /**
     * Creates a plugin error data object from an error code and error message which can be JSON serialized.
     * @param errorCode The error code associated with the error.
     * @param errorMessage The error message explaining the cause of error.
     * @return A new instance of a value object which can be JSON serialized.
     */
    private static Object createPluginErrorData(int errorCode, String errorMessage) throws JSONException {
        // Example: (10, "Failed to parse url.") yields {"errorCode":10,"errorMessage":"Failed to
        // parse url."}.
        JSONObject errorData = new JSONObject();
        errorData.put(ErrorCodeKey, errorCode);
        errorData.put(ErrorMessageKey, errorMessage);
        return errorData;
    }
}
