/*
 * Cordova plugin that answers its single action, getLocale, with a locale string read from the
 * app's resources and sent back as an OK plugin result.
 */
package com.talvator.localeselector;

import android.app.Activity;
import android.content.Context;

import com.talvator.mindlinkmobile.R;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class LocaleSelectorPlugin extends CordovaPlugin {
    private static final Logger Logger = LoggerFactory.getLogger(LocaleSelectorPlugin.class);

    public LocaleSelectorPlugin() {
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callbackContext) {
        boolean isValidAction = true;

        if (action.equals(MethodNames.GetLocale)) {
            this.getLocale(args, callbackContext);
        }
        else {
            // Any other action name makes execute return false, which tells Cordova the action was
            // not handled; no callback is sent for it.
            isValidAction = false;
        }

        return isValidAction;
    }

    private void getLocale(final JSONArray args, final CallbackContext callbackContext) {
        final Activity activity = this.cordova.getActivity();
        final Context context = activity.getApplicationContext();
        // Android resolves R.string.locale against the current configuration, so the value comes
        // from whichever locale-qualified resource matches the device settings.
        final String locale = context.getString(R.string.locale);

        LocaleSelectorPlugin.Logger.debug("Returning locale '{}' as defined by the operating system.", locale);

        final PluginResult result = new PluginResult(PluginResult.Status.OK, locale);
        callbackContext.sendPluginResult(result);
    }

    private static class MethodNames {
        static final String GetLocale = "getLocale";
    }
}
