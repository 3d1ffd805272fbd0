// Stand-in for Firebase's FirebaseInstanceId, which can't be had here (the served versions are
// AndroidX-based and need Google's servers): the device's push token is a random UUID made once
// per process and kept in this stand-in's static state, never null.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
