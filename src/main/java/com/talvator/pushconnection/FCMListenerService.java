package com.talvator.pushconnection;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talvator.common.pushconnection.PushResponseCoordinator;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Listens to push notifications and using the push response coordinator to add new push response from the push notification.
 */
public class FCMListenerService extends FirebaseMessagingService {

    /**
     * Represents the logger for this class.
     */
    private static final Logger Logger = LoggerFactory.getLogger(FCMListenerService.class);
   
    /**
     * Represents the coordinator for processing incoming push responses.
     */
    private PushResponseCoordinator pushResponseCoordinator;

    public FCMListenerService()
    {
        // This can run before dependencies exist, so the coordinator may be null here and is
        // fetched again after initialization.
        this.pushResponseCoordinator = PluginComponentProvider.getPushResponseCoordinator();
    }
    
    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map data = message.getData();
        // A message without a data map is dropped before any dependency setup.
        if (data == null) {
            Logger.warn("Ignoring invocation of FCM intent service as no extras were provided.");
            return;
        }
        Logger.debug("Beginning handling invocation of FCM intent service with new push response by initializing dependencies and processing push response bundle.");

        // Initialization must come before the null check below, or the coordinator could still be
        // null when addPushResponse is called.
        PluginComponentProvider.initializeDependencies(getApplicationContext());
        if(pushResponseCoordinator == null) {
            pushResponseCoordinator = PluginComponentProvider.getPushResponseCoordinator();
        }

        // The raw data map is wrapped without copying; its values are read later through
        // BundleWrapper.getString.
        this.pushResponseCoordinator.addPushResponse(new BundleWrapper(data));
    }
}
