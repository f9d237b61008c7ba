/*
 * STAND-IN for Firebase Cloud Messaging's RemoteMessage (see README, "Stand-ins"): the string
 * extras of the delivering intent are the data; the "from" extra names the sender.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final String from;

    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle extras) {
        this.from = extras == null ? null : extras.getString("from");

        if (extras != null) {
            for (String key : extras.keySet()) {
                if (extras.get(key) instanceof String) {
                    this.data.put(key, extras.getString(key));
                }
            }
        }
    }

    public String getFrom() {
        return this.from;
    }

    public Map<String, String> getData() {
        return this.data;
    }
}
