package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseApp: Firebase's servers can't be reached here. The API key comes
 * from the system property "firebase.apiKey" and is empty without it.
 */
public class FirebaseApp {
    private static final FirebaseApp sInstance = new FirebaseApp();

    public static FirebaseApp getInstance() {
        return sInstance;
    }

    public FirebaseOptions getOptions() {
        return new FirebaseOptions(System.getProperty("firebase.apiKey", ""));
    }
}
