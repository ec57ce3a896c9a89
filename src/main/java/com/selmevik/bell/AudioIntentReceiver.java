package com.selmevik.bell;

import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Log;
import android.util.Pair;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * AudioIntentReceiver is the class that the PeripheralMonitoringService uses to be able to do what
 * it needs to do. It provides a place where some constants needed come along in a nice
 * bundled format.
 *
 */

public class AudioIntentReceiver extends BroadcastReceiver {
    private final static String TAG = AudioIntentReceiver.class.getSimpleName();
    private final static String kIntentConsumed = "INTENT_CONSUMED";

    /**
     * List of peripheral updates we're interested in.
     */
    public static final Map<String, Map<String, Integer>> sHeadphoneActions = initializeHeadphoneActions();

    /**
     * When adapting to new devices or chipsets, headphone state activities can have different
     * ways of determining if a peripheral is connected to the device or not.  This is
     * particularly true when supporting evolving bluetooth standards.  Different bluetooth
     * chipsets will support different API-level services, and this means that a particular service
     * may not be definitively connected at a given slot, or a specific target device.
     * <p>
     * The data structure below provides a simple way to specify what targets to listen for for
     * each of the different Intents supported.
     */
    private static Map<String, Map<String, Integer>> initializeHeadphoneActions() {
        // Every outer key is also registered as a filter action by
        // AudioPeripheralMonitoringService, so adding a key here subscribes to it. Each inner map
        // must hold exactly one entry, because hasConnectedDevice reads only the first.
        Map<String, Map<String, Integer>> headphoneActions = new HashMap<>();
        Map<String, Integer> action;

        // Links the ACTION_HEADSET_PLUG Intent and the expected connected state.
        // If state = 1 that indicates wired headphones are attached to the device.
        // Any other state value indicates the device is not connected.
        action = new HashMap<>();
        action.put("state", 1);
        headphoneActions.put(Intent.ACTION_HEADSET_PLUG, action);

        action = new HashMap<>();
        action.put("android.bluetooth.headset.extra.STATE", BluetoothProfile.STATE_CONNECTED);
        headphoneActions.put("android.bluetooth.headset.extra.STATE", action);
        action = new HashMap<>();
        action.put(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        headphoneActions.put(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, action);

        action = new HashMap<>();
        action.put(AudioManager.EXTRA_SCO_AUDIO_STATE, AudioManager.SCO_AUDIO_STATE_CONNECTED);
        headphoneActions.put(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED, action);

        // The table is read-only, so the shared static map cannot change after the receiver's
        // filter has been built from it.
        return Collections.unmodifiableMap(headphoneActions);
    }

    /**
     * AudioIntentReceiver default constructor.
     */
    public AudioIntentReceiver() {
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        Log.d(TAG, "onReceive ( final Context context, final Intent intent )");
        // A broadcast without a context or intent is dropped and leaves the audio route unchanged.
        if (context == null || intent == null) {
            return;
        }

        Log.d(TAG, "Intent contains " + Helpers.intentToString(intent));

        prepareAudioManager(intent);
    }

    /**
     * Analyzes the provided intent to see if a peripheral(regarding to our keys and actions) is
     * attached or not.
     *
     * @param pIntent The provided intent to use for analysis.
     * @return a pair containing the connection status of the peripheral and whether it is a
     * bluetooth peripheral.
     */
    private Pair<Boolean, Boolean> hasConnectedDevice(final Intent pIntent) {
        Boolean hasConnectedDevice = false;
        Boolean bluetooth = false;
        // If no key equals the intent's action, the result stays (false, false), and
        // prepareAudioManager then routes audio to the speaker.
        for (String key : sHeadphoneActions.keySet()) {
            if (!pIntent.getAction().equals(key)) {
                Log.d(TAG, "key: " + key);
                continue;
            }

            Map<String, Integer> specifics;
            Map.Entry<String, Integer> expected;

            bluetooth = (key == AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
            specifics = sHeadphoneActions.get(key);
            expected = specifics.entrySet().iterator().next();

            // A missing extra yields -1. That matches none of the expected connected values, so it
            // counts as disconnected.
            int state = pIntent.getIntExtra(expected.getKey(), -1);
            hasConnectedDevice = (state == expected.getValue());
            Log.d(TAG, "key: " + key + " state: " + state + " deviceConnected: " + hasConnectedDevice + " bluetooth: " + bluetooth);
        }
        return Pair.create(hasConnectedDevice, bluetooth);
    }

    /**
     * Can be used to switch audio between a headset and the system speaker.
     */
    private void prepareAudioManager(final Intent pIntent) {

        // Every handled intent picks a route. Anything not reported as connected falls back to the
        // speaker.
        Pair<Boolean, Boolean> result = hasConnectedDevice(pIntent);
        if (result.first) {
            if (result.second)
            {
                /* Bluetooth */
                MxAudioManager.prepareAudioManagerForBluetooth();
            }
            else {
                /* Headset */
                MxAudioManager.prepareAudioManagerForHeadset();
            }
        } else {
            /* Speaker */
            MxAudioManager.prepareAudioManagerForSpeaker();
        }
    }
}
