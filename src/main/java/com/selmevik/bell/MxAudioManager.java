/*
 * Keeps one process-wide AudioManager in a static field and switches voice routing between
 * speaker, wired headset and Bluetooth SCO, and back to normal. obtainAudioManager must run first,
 * as MxActivity.onCreate does; until then, every other public method returns without effect. Each
 * prepare method sets communication mode, then sets the speakerphone state, then turns SCO off or,
 * for Bluetooth, on. reset undoes all three and abandons audio focus.
 */
package com.selmevik.bell;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;

public class MxAudioManager {
    // Logging
    private static String TAG = MxAudioManager.class.getSimpleName();

    // Member variables
    private static AudioManager sAudioManager = null;

    // Methods for handling audio manager
    public static AudioManager obtainAudioManager(Context context) {
        // The service from the first context is kept for the life of the process, and later calls
        // ignore their context.
        if (null == sAudioManager) {
            sAudioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        }
        return sAudioManager;
    }

    public static void prepareAudioManagerForSpeaker() {
        Log.d(TAG, "preparing for Speaker");

        if (null == sAudioManager) {
            return;
        }

        // Switch to communication mode
        sAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Route audio to the speaker of cell device
        sAudioManager.setSpeakerphoneOn(true);

        // Disable bluetooth SCO
        disableBluetooth();
    }

    public static void prepareAudioManagerForHeadset() {
        Log.d(TAG, "preparing for Headset");

        if (null == sAudioManager) {
            return;
        }

        // Switch to communication mode
        sAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);

        // Route audio away from the speaker to the headset
        sAudioManager.setSpeakerphoneOn(false);

        // Disable bluetooth SCO
        disableBluetooth();
    }

    /**
     * Reuses the headset routing, which turns SCO off, and then turns SCO on again. The final
     * state is speaker off with SCO started.
     */
    public static void prepareAudioManagerForBluetooth() {
        Log.d(TAG, "preparing for Bluetooth");

        if (null == sAudioManager) {
            return;
        }

        // Register headset and then enable bluetooth
        prepareAudioManagerForHeadset();
        enableBluetooth();
    }

    public static void reset() {
        if (null == sAudioManager) {
            return;
        }

        sAudioManager.setMode(AudioManager.MODE_NORMAL);

        sAudioManager.setSpeakerphoneOn(false);

        disableBluetooth();

        abandonFocus();
    }

    // Bluetooth
    private static void enableBluetooth() {
        // There is no null check here because callers test sAudioManager before reaching enable or
        // disable.
        sAudioManager.setBluetoothScoOn(true);
        sAudioManager.startBluetoothSco();
    }

    private static void disableBluetooth() {
        sAudioManager.setBluetoothScoOn(false);
        sAudioManager.stopBluetoothSco();
    }

    private static void abandonFocus() {
        if (null == sAudioManager) {
            return;
        }

        // API 26 and later use the request-based call. Older versions use the listener-based call,
        // here with a null listener.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
                public void onAudioFocusChange(int focusChange) {
                    // Do nothing as we are not so interested in getting focus
                }
            };
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setOnAudioFocusChangeListener(afChangeListener).build();

            sAudioManager.abandonAudioFocusRequest(focusRequest);
        }else {
            sAudioManager.abandonAudioFocus(null);
        }
    }


}
