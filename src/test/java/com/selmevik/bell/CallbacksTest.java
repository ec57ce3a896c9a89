/*
 * Checks that the static forward methods hold calls made before the native side is loaded, then
 * deliver each one once after its delay. Five forwards are made before any activity exists, and
 * none reaches the log within 2 s. Building the activity releases all five within 150 ms, in no
 * fixed order, so they are compared as a set. The second argument acts as a delay in milliseconds.
 */
package com.selmevik.bell;

import android.content.Intent;

import java.time.Duration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Runs in a JVM of its own, so the native library is not loaded until the activity starts. */
@RunWith(RobolectricTestRunner.class)
public class CallbacksTest {
    @Test
    public void forwardsWaitTheirDelayAndRetryUntilTheNativeSideIsLoaded() throws Exception {
        NativeLog log = new NativeLog();
        SettingsCallbacks.forwardFileDataReceived("a=1", 0);
        NotificationCallbacks.forwardJsonReceived(new JSONObject().put("a", "é"), 0);
        NotificationCallbacks.forwardPhoneIdChanged("old", "new", "phone", 0);
        NotificationCallbacks.forwardNotificationKeysChanged("key", "token", 0);
        // Its 1000 ms delay runs out during the 2 s wait, yet the line still waits for the
        // library.
        NotificationCallbacks.forwardNotificationReceived("camera", 1000);
        assertEquals(List.of(), log.after(Duration.ofSeconds(2)));

        // As on a device, the activity's start loads the native library.
        Robolectric.buildActivity(MxActivity.class, new Intent()).create();
        assertEquals(Set.of("fileDataReceived a=1", "jsonReceived {\"a\":\"é\"} 10", "newPhoneIDChanged old new phone",
                "notificationKeysChanged key token", "notificationReceived camera"), new HashSet<>(log.after(Duration.ofMillis(150))));
        // A further second brings no sixth line, so a delivered forward is not sent again by the
        // retrying.
        assertEquals(5, log.after(Duration.ofSeconds(1)).size());

        // After 499 ms the count is still five. One more millisecond brings the sixth line, so the
        // 500 ms delay is kept.
        NotificationCallbacks.forwardNotificationReceived("camera", 500);
        assertEquals(5, log.after(Duration.ofMillis(499)).size());
        assertEquals("notificationReceived camera", log.after(Duration.ofMillis(1)).get(5));
    }
}
