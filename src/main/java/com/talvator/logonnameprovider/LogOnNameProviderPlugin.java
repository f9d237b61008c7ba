/*
 * Answers the getLogOnName request from the JavaScript side with a logon name read from the app's
 * managed restrictions. execute hands the work to the Cordova thread pool, and getLogOnName reads
 * the restrictions bundle and sends the value back as an OK result.
 */
package com.talvator.logonnameprovider;

import android.content.Context;
import android.content.RestrictionsManager;
import android.os.Bundle;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaArgs;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides JavaScript access to logon name features.
 */
public class LogOnNameProviderPlugin extends CordovaPlugin{
    /**
     * Key looked up in the application restrictions bundle; it must match the key the managing
     * policy sets.
     */
    private static final String ConfigKey = "mlmLogOnName";
    private static final Logger Logger = LoggerFactory.getLogger(LogOnNameProviderPlugin.class);
    
    /**
     * Queues the specified action for execution on the Cordova thread pool.
     */
    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Runs off the calling thread; the reply reaches JavaScript later through callbackContext.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Processing queued plugin request with action '{}'.", action);
                if (action.equals("getLogOnName")) {
                    getLogOnName(callbackContext);
                }
            }
        });
                
        // True is returned for every action, but only getLogOnName ever sends a result.
        return true;
    }
    
    /**
     * Gets the configured logon name for MindLink.
     */
    private void getLogOnName(CallbackContext context){
        // Stays empty if reading the restrictions throws, since the assignment below is the last
        // step of the try block.
        String logOnName = "";     
        try {
            RestrictionsManager myRestrictionsMgr = (RestrictionsManager) cordova
                    .getActivity()
                    .getSystemService(Context.RESTRICTIONS_SERVICE);

            Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
            // Bundle.getString gives null when the key has no value, so the result can be null
            // rather than empty.
            logOnName = appRestrictions.getString(LogOnNameProviderPlugin.ConfigKey);        
        }
        catch(Exception exception){
            Logger.error("Failed to retrieve the preconfigured log on name. See the exception for details.", exception);
        }  
        
        // Status is OK even after a failure, so an empty or null name is how the caller sees that
        // no name is configured.
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, logOnName));
        
    }
}
