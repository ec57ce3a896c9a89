/*
 * Delivers notification events from Java to native code on the main thread: JSON payloads, phone
 * ID changes, notification key changes and per-camera notifications. Each forward method wraps its
 * arguments in a Runnable and posts it to the main looper after the given delay. When it runs, the
 * Runnable checks its fields and calls the matching native method. If the native side is not bound
 * yet (UnsatisfiedLinkError), it posts a fresh copy of itself 150 ms later and keeps retrying
 * until the call links. Null or empty input is logged and dropped with no retry.
 */
package com.selmevik.bell;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class NotificationCallbacks {

    /**
     * The delay is in milliseconds. The runnable keeps a reference to message rather than a copy,
     * so any change made to the object before the post runs is what native code receives.
     */
    static public void forwardJsonReceived(JSONObject message, int delay) {
        Handler handler = getHandler();
        handler.postDelayed(new NotificationCallbacks.JsonReceivedRunnable(message), delay);
    }

    static public void forwardPhoneIdChanged(String oldPhoneID, String newPhoneID, String phoneName, int delay) {
        Handler handler = getHandler();
        handler.postDelayed(new PhoneIDChangedRunnable(oldPhoneID, newPhoneID, phoneName), delay);
    }

    static public void forwardNotificationKeysChanged(String apiKey, String deviceKey, int delay) {
        Handler handler = getHandler();
        handler.postDelayed(new NotificationKeysChangedRunnable(apiKey, deviceKey), delay);
    }

    static public void forwardNotificationReceived(String cameraID, int delay) {
        Handler handler = getHandler();
        handler.postDelayed(new NotificationReceivedRunnable(cameraID), delay);
    }

    /**
     * A new Handler is built on every call, but each one is bound to the main looper. So every
     * callback in this class runs on the main thread, ordered by its due time.
     */
    private static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * Calling any of these before their native implementation is bound throws
     * UnsatisfiedLinkError, which each runnable below catches so it can schedule a retry.
     */
    public static native void jsonReceived(String data, long length);

    public static native void newPhoneIDChanged(String oldPhoneID, String newPhoneID, String deviceName);

    public static native void notificationKeysChanged(String apiKey, String deviceKey);

    public static native void notificationReceived(String cameraID);

    /**
     * Delivers one JSON message. Its field is cleared after the attempt, so a given instance
     * forwards at most once.
     */
    static class JsonReceivedRunnable implements Runnable {
        private static String TAG = "NotificationCallbacks$JsonReceivedRunnable";
        private JSONObject mMessage = null;

        JsonReceivedRunnable(JSONObject message) {
            mMessage = message;
        }

        @Override
        public void run() {
            // An empty JSON object ({}) has length 0 and is dropped here like null, with no retry.
            if (mMessage == null || mMessage.length() == 0) {
                Log.d(TAG, "mMessage is null or empty.");
            } else {
                String data = mMessage.toString();
                Log.d(TAG, "Message data payload: " + data);
                try {
                    // The length is in UTF-8 bytes, as native code reads the text. For example,
                    // {"a":"é"} is 9 chars but 10 bytes.
                    jsonReceived(data, data.getBytes(StandardCharsets.UTF_8).length);
                    Log.d(TAG, "NotificationCallbacks.jsonReceived was registered.");
                } catch (UnsatisfiedLinkError ex) {
                    Log.d(TAG, ex.getMessage() + ". Postponing call for jsonReceived.");
                    Handler handler = getHandler();
                    handler.postDelayed(new JsonReceivedRunnable(mMessage), 150);
                } finally {
                    // Clearing the field means a second run of this same instance hits the null
                    // check and does nothing.
                    mMessage = null;
                }
            }
        }
    }

    /**
     * Delivers a phone ID change. All three strings must be non-empty for native code to be
     * called.
     */
    static class PhoneIDChangedRunnable implements Runnable {
        private static String TAG = "NotificationCallbacks$PhoneIDChangedRunnable";
        private String mOldPhoneID = null;
        private String mNewPhoneID = null;
        private String mPhoneName = null;

        PhoneIDChangedRunnable(String oldPhoneID, String newPhoneID, String phoneName) {
            mOldPhoneID = oldPhoneID;
            mNewPhoneID = newPhoneID;
            mPhoneName = phoneName;
        }

        @Override
        public void run() {
            // The three checks each return early without rescheduling, so an incomplete change is
            // discarded for good.
            if (mOldPhoneID == null || mOldPhoneID.isEmpty()) {
                Log.d(TAG, "mOldPhoneID is null or empty.");
                return;
            }

            if (mNewPhoneID == null || mNewPhoneID.isEmpty()) {
                Log.d(TAG, "mOldPhoneID is null or empty.");
                return;
            }

            if (mPhoneName == null || mPhoneName.isEmpty()) {
                Log.d(TAG, "mOldPhoneID is null or empty.");
                return;
            }

            Log.d(TAG, "oldPhoneID, newPhoneID and phoneName are valid");
            try {
                newPhoneIDChanged(mOldPhoneID, mNewPhoneID, mPhoneName);
                Log.d(TAG, "NotificationCallbacks.newPhoneIDChanged was registered. " + mOldPhoneID +
                        " new " + mNewPhoneID + " device: " + mPhoneName);
            } catch (UnsatisfiedLinkError ex) {
                Log.d(TAG, ex.getMessage() + " Postponing call for newPhoneIDChanged.");
                Handler handler = getHandler();
                // The copy captures all three values before finally clears them. The new instance
                // then repeats the validation when it runs.
                handler.postDelayed(new PhoneIDChangedRunnable(mOldPhoneID, mNewPhoneID, mPhoneName), 150);
            } finally {
                mOldPhoneID = null;
                mNewPhoneID = null;
                mPhoneName = null;
            }
        }
    }

    /**
     * Forwards a new API key and device key pair. Both are required before anything reaches native
     * code.
     */
    static class NotificationKeysChangedRunnable implements Runnable {
        private static String TAG = "NotificationCallbacks$NotificationKeysChangedRunnable";
        private String mApiKey = null;
        private String mDeviceKey = null;

        NotificationKeysChangedRunnable(String apiKey, String deviceKey) {
            mApiKey = apiKey;
            mDeviceKey = deviceKey;
        }

        @Override
        public void run() {
            // If either key is null or empty, the event is dropped and never retried.
            if (mApiKey == null || mApiKey.isEmpty()) {
                Log.d(TAG, "mApiKey is null or empty.");
                return;
            }

            if (mDeviceKey == null || mDeviceKey.isEmpty()) {
                Log.d(TAG, "mDeviceKey is null or empty.");
                return;
            }

            Log.d(TAG, "apiKey and deviceKey are valid.");
            try {
                notificationKeysChanged(mApiKey, mDeviceKey);
                Log.d(TAG, "NotificationCallbacks.notificationKeysChanged was registered.");
            } catch (UnsatisfiedLinkError ex) {
                Log.d(TAG, ex.getMessage() + ". Postponing call for notificationKeysChanged.");
                Handler handler = getHandler();
                // The retry is a new instance rather than a repost of this one, because this
                // instance's fields are nulled in finally right after.
                handler.postDelayed(new NotificationKeysChangedRunnable(mApiKey, mDeviceKey), 150);
            } finally {
                mApiKey = null;
                mDeviceKey = null;
            }
        }
    }

    /**
     * Forwards a camera ID for a received notification, using the same validate, call and
     * retry-on-link-error pattern as the other runnables.
     */
    static class NotificationReceivedRunnable implements Runnable {
        private static String TAG = "NotificationCallbacks$NotificationReceivedRunnable";
        private String mCameraID = null;

        NotificationReceivedRunnable(String cameraID) {
            mCameraID = cameraID;
        }

        @Override
        public void run() {
            // A null or empty camera ID is only logged. No native call is made and nothing is
            // scheduled.
            if (mCameraID == null || mCameraID.isEmpty()) {
                Log.d(TAG, "mCameraID is null or empty.");
            } else {
                Log.d(TAG, "mCameraID is valid.");
                try {
                    notificationReceived(mCameraID);
                    Log.d(TAG, "NotificationCallbacks.notificationReceived was registered.");
                } catch (UnsatisfiedLinkError ex) {
                    Log.d(TAG, ex.getMessage() + ". Postponing call for notificationReceived.");
                    Handler handler = getHandler();
                    handler.postDelayed(new NotificationReceivedRunnable(mCameraID), 150);
                } finally {
                    mCameraID = null;
                }
            }
        }
    }
};
