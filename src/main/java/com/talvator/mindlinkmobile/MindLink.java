/*
 * Starts the Cordova web app, telling the page whether it runs on a tablet or a phone and locking
 * the orientation to match. On every resume it resets notifications through the push plugin's
 * notification center manager, when one is available.
 */
package com.talvator.mindlinkmobile;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Window;

import com.talvator.common.pushconnection.INotificationCenterManager;
import com.talvator.pushconnection.PluginComponentProvider;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaActivity;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MindLink extends CordovaActivity {

    private static final Logger Logger = LoggerFactory.getLogger(MindLink.class);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate adds content; Android throws if
        // they are requested later.
        this.requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        this.requestWindowFeature(Window.FEATURE_ACTION_MODE_OVERLAY);
        super.onCreate(savedInstanceState);
        super.init();
        
        boolean isTablet = isTablet(this);
        ConfigXmlParser parser = new ConfigXmlParser();
        // Reads config.xml so the launch URL can be taken from it.
        parser.parse(this);
        
        // Load your application
        super.loadUrl(parser.getLaunchUrl() + "?device=" + (isTablet ? "tablet" : "phone"));

        // Tablets are held in landscape and phones in portrait, matching the device value sent in
        // the URL.
        if (isTablet) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Returns whether the provided context represents a tablet device.
     *
     * @param context the context to read the current configuration.
     * @return true if the current device is a tablet, false otherwise.
     */
    public static boolean isTablet(Context context) {
        // Masks out the size bits of screenLayout; LARGE and XLARGE count as tablet, so a NORMAL
        // screen (2, below 3) gives false.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.debug("Handling application resumption by cancelling all notifications and clearing the inbox notification stack.");
        INotificationCenterManager notificationCenterManager = PluginComponentProvider.getNotificationCenterManager();
        // A null manager is skipped, so resumption still completes; the info log below is written
        // either way.
        if(notificationCenterManager != null)
        {
            notificationCenterManager.reset();
        }
        Logger.info("Cancelled all notifications and cleared the inbox notification stack due to application resumption.");
    }
}
