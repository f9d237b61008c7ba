/*
 * STAND-IN for Firebase's FirebaseInstanceIdService (see README, "Stand-ins"): an intent with action
 * com.google.firebase.INSTANCE_ID_EVENT started on the declared service runs onTokenRefresh, as
 * Firebase does when the token changes.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    private static final String InstanceIdEventAction = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && InstanceIdEventAction.equals(intent.getAction())) {
            this.onTokenRefresh();
        }

        this.stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the token has changed.
     */
    public void onTokenRefresh() {
    }
}
