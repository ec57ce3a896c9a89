package com.selmevik.bell;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

/**
 * AudioPeripheralMonitoringService is a generic background service for undertaking monitoring of
 * the device for updates to its Audio peripherals. In return, this can yield a quick reference
 * to what Audio peripherals, if any, are attached or unattached to the device, and if those
 * peripherals are ready for action.
 * <p>
 * <p>
 * The current default collection of peripherals being monitored are:
 * <p>- Headphones (wired, or Bluetooth)
 */
public class AudioPeripheralMonitoringService extends Service {
    final private static String TAG = AudioPeripheralMonitoringService.class.getSimpleName();
    private AudioIntentReceiver mAudioIntentReceiver = null;

    @Override
    public IBinder onBind(Intent intent) {
        /* ignore */
        return null;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");
        mAudioIntentReceiver = new AudioIntentReceiver();
       /* Create an IntentFilter and register the receiver */
        IntentFilter filter = new IntentFilter();

        /*
         * We want to register the broadcast receivers declared in the
         * AudioIntentReceiver class.
         */
        for (String key : AudioIntentReceiver.sHeadphoneActions.keySet()) {
            // Each key of sHeadphoneActions becomes a filter action, which keeps the subscription
            // in step with the table the receiver evaluates.
            filter.addAction(key);
        }
        // From Android 14, apps targeting it must declare a runtime-registered receiver as
        // exported or not. Registering without the flag throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            /* Available for Android U and above. */
            registerReceiver(mAudioIntentReceiver, filter, Context.RECEIVER_EXPORTED);
        }
        else {
            registerReceiver(mAudioIntentReceiver, filter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        // With START_STICKY the system recreates the service after killing it, and may then call
        // this method with a null intent.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        unregisterReceiver(mAudioIntentReceiver);
    }
}
