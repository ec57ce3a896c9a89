/*
 * Passes settings file contents to native code on the main thread after a delay. The runnable
 * calls the native method and, if it is not yet linked, reposts a new copy every 150 ms until the
 * call succeeds. Null or empty data is dropped without retry.
 */
package com.selmevik.bell;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class SettingsCallbacks {
    private static final String TAG = SettingsCallbacks.class.getSimpleName();

    private static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }

    /**
     * The delay is in milliseconds, and the runnable always runs on the main looper.
     */
    static public void forwardFileDataReceived(String data, int delay) {
        Handler handler = getHandler();
        handler.postDelayed(new FileDataReceivedRunnable(data), delay);
    }

    public static native void fileDataReceived(String data);

    static class FileDataReceivedRunnable implements Runnable {
        private static final String TAG = FileDataReceivedRunnable.class.getSimpleName();
        private String mData = null;

        FileDataReceivedRunnable(String data) {
            mData = data;
        }

        @Override
        public void run() {
            // An empty string is treated like null: it is logged and discarded, never sent.
            if (mData == null || mData.length() == 0) {
                Log.d(TAG, "mData is null or empty.");
            } else {
                Log.d(TAG, "Data: " + mData);
                try {
                    fileDataReceived(mData);
                    Log.d(TAG, "SettingsCallbacks.fileDataReceived was registered.");
                } catch (UnsatisfiedLinkError ex) {
                    Log.d(TAG, ex.getMessage() + ". Postponing call for fileDataReceived.");
                    Handler handler = getHandler();
                    // mData is still set here, because the finally block clears it only after this
                    // retry has been posted.
                    handler.postDelayed(new FileDataReceivedRunnable(mData), 150);
                } finally {
                    mData = null;
                }
            }
        }
    }
};
