/*
 * Reads a server URL from the app's managed restrictions and returns it to JavaScript for the
 * getServerUrl action. execute queues the work on the Cordova thread pool, and getServerUrl looks
 * up one key in the restrictions bundle and replies through the callback context.
 */
package com.talvator.manageableserverurlprovider;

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
 * Provides JavaScript access to the preconfigured server URL.
 */
public class ManageableServerUrlProviderPlugin extends CordovaPlugin{
    /**
     * Name of the restriction entry holding the URL; the managing policy has to use the same key.
     */
    private static final String ConfigKey = "mlmServerUrl";
    private static final Logger Logger = LoggerFactory.getLogger(ManageableServerUrlProviderPlugin.class);
    
    /**
     * Queues the specified action for execution on the Cordova thread pool.
     */
    @Override
    public boolean execute(final String action, CordovaArgs args, final CallbackContext callbackContext) throws JSONException {
        // Work is queued so the restrictions lookup does not run on the calling thread; the answer
        // arrives asynchronously.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                Logger.debug("Processing queued plugin request with action '{}'.", action);
                if (action.equals("getServerUrl")) {
                    getServerUrl(callbackContext);
                }
            }
        });
                
        // Every action is accepted here; an action other than getServerUrl simply gets no reply.
        return true;
    }
    
    /**
     * Gets the configured server URL for MindLink.
     */
    private void getServerUrl(CallbackContext context) {
        // Kept as the empty string when an exception is thrown before the lookup finishes.
        String serverUrl = "";     
        try {
            RestrictionsManager myRestrictionsMgr = (RestrictionsManager) cordova
                    .getActivity()
                    .getSystemService(Context.RESTRICTIONS_SERVICE);

            Bundle appRestrictions = myRestrictionsMgr.getApplicationRestrictions();
            // Becomes null when the key is absent from the bundle.
            serverUrl = appRestrictions.getString(ManageableServerUrlProviderPlugin.ConfigKey);        
        }
        catch(Exception exception){
            Logger.error("Failed to retrieve the preconfigured server URL. See the exception for details.", exception);
        }  
        
        // Always sent with status OK, so failure and a missing setting both show up as an empty or
        // null URL.
        context.sendPluginResult(new PluginResult(PluginResult.Status.OK, serverUrl));
        
    }
}
