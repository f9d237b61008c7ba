/*
 * STAND-IN for Firebase Cloud Messaging's RemoteMessage (see README, "Stand-ins"): the string
 * extras of the delivering intent are the data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    this.data.put(key, extras.getString(key));
                }
            }
        }
    }

    public Map<String, String> getData() {
        return this.data;
    }
}
