package com.talvator.phonedialerlauncher;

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
 * Provides native access to the Android operating system dialer.
 */
public final class PhoneDialerLauncherPlugin extends CordovaPlugin {

    /**
     * Defines the names of the supported actions.
     */
    private static final class ActionNames {
        /**
         * Defines the placeCall action name.
         */
        private static final String placeCallActionName = "placeCall"; 
    }
    
    /**
     * Defines the representation of each error code.
     */
    private static class ErrorCodes{
        /**
         * The error code for when no telephone number was specified.
         */
        private static final int NO_TELEPHONE_NUMBER_SPECIFIED = 1;
        
        /**
         * Represents the error code for when an invalid argument was passed.
         */
        private static final int INVALID_ARGUMENT = 2;
        
        /**
         * Represents the error code for when no dialer could be found.
         */
        private static final int NO_DIALER_FOUND = 3; 
        
        /**
         * Represents the error code for when the cause of an error could not be determined.
         */
        private static final int UNKNOWN = 4;
    }
    
    /**
     * Defines the tel URI scheme.
     */
    private static final String TelUriScheme = "tel";
    
    /**
     * Represents the logger for the current plugin.
     */
    private static final Logger Logger = LoggerFactory.getLogger(PhoneDialerLauncherPlugin.class);
    
    /**
     * Handles requests from Cordova.
     */
    @Override
    public boolean execute(String action, final JSONArray rawArgs, final CallbackContext callbackContext) {
        // Returning false for any other action lets Cordova report it as unsupported. Returning
        // true means the result arrives later from the pool thread.
        if (action.equals(ActionNames.placeCallActionName)) {
            Logger.debug("Handling request to launch dialer app in a new thread.");
            this.cordova.getThreadPool().execute(new Runnable() {
                @Override
                public void run() {
                    placeCall(rawArgs, callbackContext);
                }
            });
            return true;
        } else {
            return false;
        }
    }

    /**
     * Places a call to the specified telephone number.
     */
    private void placeCall(final JSONArray rawArgs, final CallbackContext callbackContext) {
        String phoneNumber;
        try {
            // This throws JSONException when no first argument exists, which is answered with
            // INVALID_ARGUMENT below.
            phoneNumber = rawArgs.getString(0);
            // An empty number gets NO_TELEPHONE_NUMBER_SPECIFIED and never reaches the dialer.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                Logger.warn("Skipping request to open empty telephone number.");
                callbackContext.sendPluginResult(createErrorResult(
                        ErrorCodes.NO_TELEPHONE_NUMBER_SPECIFIED,
                        "Telephone number not specified."));
              return;
            }
        } catch (JSONException parseError) {
            Logger.error("Skipping request to launch dialer as an error occurred when parsing the telephone number parameter.", parseError);
            callbackContext.sendPluginResult(
                    createErrorResult(
                            ErrorCodes.INVALID_ARGUMENT,
                            "Failed to marshal telephone number parameter."));
            return;
        }
        
        // "tel:123" keeps its scheme. "123" has none and becomes "tel:123". "mailto:x" is
        // rejected, since only the tel scheme may reach the dialer.
        Uri telUri = Uri.parse(phoneNumber);
        final String uriScheme = telUri.getScheme();
        if (uriScheme != null && !uriScheme.isEmpty()) {
            if (!uriScheme.equals(TelUriScheme)) {
                callbackContext.sendPluginResult(createErrorResult(
                        ErrorCodes.INVALID_ARGUMENT,
                        "Invalid URI scheme provided, only 'tel:' scheme is supported."));
                return;
            }
        } else {
            // Builds "tel:" plus the raw input, so "+44 20 7946" becomes "tel:+44 20 7946".
            telUri = Uri.parse(String.format("%s:%s", PhoneDialerLauncherPlugin.TelUriScheme, phoneNumber));
        }
        
        doPlaceCall(telUri, callbackContext);
    }
    
    /**
     * Launches a VIEW activity for the specified tel URI in order to launch the platform dialer.
     */
    private void doPlaceCall(Uri telUri, CallbackContext callbackContext) {
        // Each path sends exactly one result: the early return sends its own, and every other path
        // falls through to the final send.
        PluginResult result;
        
        try {
          Activity activity = cordova.getActivity();
          Intent intent = new Intent(Intent.ACTION_VIEW, telUri);   
          // resolveActivity returns null when no installed app handles the intent. Checking first
          // avoids the exception startActivity would throw.
          if (intent.resolveActivity(activity.getPackageManager()) == null) {
                callbackContext.sendPluginResult(createErrorResult(
                        ErrorCodes.NO_DIALER_FOUND,
                        "Cannot launch dialer as no suitable activity which can handle the "
                        + "intent was found."));    
            return;
          }    
          activity.startActivity(intent);
          result = new PluginResult(PluginResult.Status.OK);
        } 
        catch (Throwable exception) {
            Logger.error("Failed to launch dialer due to an unknown error.", exception);
            result = createErrorResult(ErrorCodes.UNKNOWN, "Failed to launch dialer due to an unknown error."); 
        }
        
        callbackContext.sendPluginResult(result);
    }

    /**
     * Creates a PluginResult.ERROR result which encapsulates the specified 
     * error code and message.
     */
    private static PluginResult createErrorResult(int errorCode, String errorMessage) {
        // The error payload is {"errorCode": n, "errorMessage": text}, with n from 1 to 4 as
        // defined in ErrorCodes.
        try {
            JSONObject errorData = new JSONObject();
            errorData.put("errorCode", errorCode);
            errorData.put("errorMessage", errorMessage);
            return new PluginResult(PluginResult.Status.ERROR, errorData);
        } catch (JSONException unhandledException) {
            // If the JSON cannot be built, a plain string error is sent instead, so the caller
            // still receives ERROR.
            return new PluginResult(PluginResult.Status.ERROR,
                    "Failed to create error data as the types could not be marshaled.");
        }
    }
}
