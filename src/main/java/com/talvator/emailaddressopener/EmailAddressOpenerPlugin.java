/*
 * Opens a mailto link on Android for a Cordova JavaScript call. execute sends the single
 * "openEmailLink" action to openEmailLink. That method reads the address from the first argument,
 * prefixes the mailto scheme and passes the resulting Uri to doOpenEmailContactLink on Cordova's
 * thread pool. The worker launches an ACTION_VIEW intent and reports OK, or it sends an error
 * object built by reportErrorResult whose numeric code tells the caller which step failed.
 */
package com.talvator.emailaddressopener;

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
 * Implementation for the email address opener plugin.
 */
public class EmailAddressOpenerPlugin extends CordovaPlugin {

    private static final Logger Logger = LoggerFactory.getLogger(EmailAddressOpenerPlugin.class);

    private static final String MailtoUrlScheme = "mailto";
    private static final String ErrorCodeKey = "errorCode";
    private static final String ErrorMessageKey = "errorMessage";

    /**
     * Numeric codes placed under ErrorCodeKey in error results: 1 for an empty argument, 2 for an
     * unreadable argument, 3 when no activity can handle the intent, and 4 for any other failure
     * while launching.
     */
    private static class ErrorCodes {
        static final int NO_EMAIL_LINK_SPECIFIED = 1;
        static final int INVALID_EMAIL_LINK = 2;
        static final int CANNOT_OPEN_EMAIL_LINK = 3;
        static final int UNKNOWN = 4;
    }

    private static class MethodNames {
        static final String OpenEmailLink = "openEmailLink";
    }

    @Override
    public boolean execute(String action, JSONArray data, final CallbackContext callbackContext) {
        // The plugin only supports a single action.
        if (action.equals(MethodNames.OpenEmailLink)) {
            openEmailLink(data, callbackContext);
            return true;
        }

        return false;
        // Method not found.
    }

    private void openEmailLink(JSONArray data, final CallbackContext callbackContext) {
        final Uri uri;

        try {
            // Throws JSONException when index 0 is absent, which leads to the INVALID_EMAIL_LINK
            // branch below.
            String emailLink = data.getString(0);

            if (emailLink.isEmpty()) {
                Logger.error("Skipping request to open email link: Email link not specified.");
                reportErrorResult(ErrorCodes.NO_EMAIL_LINK_SPECIFIED, "Contact Link not specified.",
                        callbackContext);
                return;
            }

            uri = Uri.parse(String.format("%s:%s", MailtoUrlScheme, emailLink));
        } catch (JSONException e) {
            Logger.error("Skipping request to open email link as an error occurred while parsing the email link.", e);
            reportErrorResult(ErrorCodes.INVALID_EMAIL_LINK, "Failed to parse email link.", callbackContext);
            return;
        }

        Logger.debug("Handling request to open email link by launching the open email contact link operation in a new thread.");

        // The intent is launched off the thread that called execute. uri is final so that the
        // anonymous Runnable can capture it.
        cordova.getThreadPool().execute(new Runnable() {
            public void run() {
                doOpenEmailContactLink(uri, callbackContext);
            }
        });
    }

    private void doOpenEmailContactLink(Uri uri, final CallbackContext callbackContext) {
        Logger.debug("Handling request to open email contact link.");

        try {
            Activity activity = cordova.getActivity();

            Intent intent = new Intent(Intent.ACTION_VIEW, uri);

            // resolveActivity returns null when no installed activity accepts the intent. Checking
            // first lets the caller receive code 3 rather than the generic code 4 from a failing
            // startActivity.
            if (intent.resolveActivity(activity.getPackageManager()) == null) {
                Logger.error("Skipping request to open email link as device cannot resolve an activity component which can handle the intent.");

                reportErrorResult(ErrorCodes.CANNOT_OPEN_EMAIL_LINK,
                        "Email link cannot be opened as no suitable activity which can handle the intent was found.",
                        callbackContext);

                return;
            }

            activity.startActivity(intent);

            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK));

        } catch (final Throwable e) {
            Logger.error("Failed to open email contact link due to an unknown error.", e);
            reportErrorResult(ErrorCodes.UNKNOWN, "Email contact link cannot be opened due to an unknown error.", callbackContext);
        }
    }

    /**
     * Picks the PluginResult constructor by runtime type. Null gives a result with no payload,
     * Strings and JSONObjects are sent as they are, and anything else is sent as its toString
     * text.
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
     * Sends {"errorCode": n, "errorMessage": text} with ERROR status. If the JSON cannot be built,
     * a plain string error is sent instead so the callback still receives a result.
     */
    private static void reportErrorResult(int errorCode, String errorMessage, final CallbackContext callbackContext) {
        try {
            JSONObject json = new JSONObject();
            json.put(ErrorCodeKey, errorCode);
            json.put(ErrorMessageKey, errorMessage);
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR, json));
        } catch (JSONException e) {
            callbackContext.sendPluginResult(createPluginResult(PluginResult.Status.ERROR,
                    "Failed to create error data as the types could not be marshaled."));
        }
    }
}
