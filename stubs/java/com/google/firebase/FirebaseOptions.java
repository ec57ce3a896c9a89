package com.google.firebase;

/**
 * Stand-in for Firebase's FirebaseOptions: holds the API key that FirebaseApp was set up with.
 */
public class FirebaseOptions {
    private final String mApiKey;

    FirebaseOptions(String apiKey) {
        mApiKey = apiKey;
    }

    public String getApiKey() {
        return mApiKey;
    }
}
