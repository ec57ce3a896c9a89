package com.google.firebase.installations;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

/**
 * Stand-in for Firebase's FirebaseInstallations: this installation issues a random registration
 * token and keeps it until the installation is deleted; the next token is then a new one.
 */
public class FirebaseInstallations {
    private static final FirebaseInstallations sInstance = new FirebaseInstallations();
    private String mToken = null;

    public static FirebaseInstallations getInstance() {
        return sInstance;
    }

    public synchronized String registrationToken() {
        if (mToken == null) {
            mToken = UUID.randomUUID().toString();
        }
        return mToken;
    }

    public synchronized Task<Void> delete() {
        mToken = null;
        return Tasks.forResult(null);
    }
}
