/*
 * STAND-IN for Firebase Cloud Messaging's FirebaseMessagingService (see README, "Stand-ins"). The
 * push service is Google's server and no served Firebase release holds the classes this app uses.
 * A message arrives as the service would deliver it: an intent with action
 * com.google.firebase.MESSAGING_EVENT started on the declared service; its string extras are the
 * message data.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    private static final String MessagingEventAction = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && MessagingEventAction.equals(intent.getAction())) {
            this.onMessageReceived(new RemoteMessage(intent.getExtras()));
        }

        this.stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called for each message received.
     *
     * @param message The message.
     */
    public void onMessageReceived(RemoteMessage message) {
    }
}
