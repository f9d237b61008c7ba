package com.talvator.pushconnection;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.talvator.common.pushconnection.FcmTokenCoordinator;

// Service that gets the Firebase instance ID and notifies the FCM token coordinator of a refresh fcm token
// event.
public class FCMInstanceIDListenerService extends FirebaseInstanceIdService {
    private FcmTokenCoordinator fcmTokenCoordinator;

    @Override
    public void onTokenRefresh() {
        // Get the refreshed token from FCM.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // Dependencies must be initialized before the coordinator is requested, since this service
        // can start without the app running.
        PluginComponentProvider.initializeDependencies(getApplicationContext());
        // The coordinator is fetched once and then reused for later token refreshes on this
        // service instance.
        if(fcmTokenCoordinator == null) {
            fcmTokenCoordinator = PluginComponentProvider.getFcmTokenCoordinator();
        }

        this.fcmTokenCoordinator.notifyFcmTokenRefresh(refreshedToken);
    }
}
