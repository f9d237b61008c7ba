/*
 * Sends the user to the device home screen when JavaScript calls "goHome", by starting an
 * ACTION_MAIN intent in the HOME category from the Cordova activity. Success is reported with
 * callbackContext.success(). An unknown action or a failed launch returns false without sending
 * any result.
 */
package com.talvator.homeintentgenerator;

import android.app.Activity;
import android.content.Intent;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugin that generates an intent when called from JavaScript.
 */
public class HomeIntentGenerator extends CordovaPlugin {

    private static final Logger Logger = LoggerFactory.getLogger(HomeIntentGenerator.class);

    /**
     * Executes the request.
     *
     * @param action The action to execute.
     * @return Whether the plugin's method executed successfully.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // The literal is compared first, so a null action takes the else branch instead of
        // throwing.
        if ("goHome".equals(action)) {
            Logger.debug("Handling plugin request to go home by starting home activity.");

            Activity activity = this.cordova.getActivity();
            try {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                activity.startActivity(intent);

                Logger.info("Handled plugin request to go home by starting home activity.");
            } catch (Exception exc) {
                Logger.error("Failed to invoke home intent. See the exception for details.", exc);
                return false;
            }
        } else {
            Logger.error("Could not invoke unknown action '{}' in home intent plugin.", action);
            return false;

            // Unknown action - return failure
        }

        // Reached only after startActivity has returned without throwing.
        callbackContext.success();
        return true;
    }
}
