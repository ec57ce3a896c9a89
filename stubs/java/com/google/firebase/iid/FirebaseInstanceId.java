package com.google.firebase.iid;

import com.google.firebase.installations.FirebaseInstallations;

import java.io.IOException;

/**
 * Stand-in for Firebase's older FirebaseInstanceId: getToken gives this installation's
 * registration token, the same one that FirebaseMessaging gives.
 */
public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    public String getToken(String senderId, String scope) throws IOException {
        return FirebaseInstallations.getInstance().registrationToken();
    }
}
