/*
 * STAND-IN for Firebase's FirebaseInstanceId (see README, "Stand-ins"): no push server is reached;
 * the token is generated once, when it is first asked for, and kept for the life of the process.
 */
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token;

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (this.token == null) {
            this.token = UUID.randomUUID().toString();
        }

        return this.token;
    }
}
