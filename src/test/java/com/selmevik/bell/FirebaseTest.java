/*
 * Tests the push messaging service: forwarding and notifying of incoming messages, channel sound
 * updates that create numbered channels, and forwarding of the phone ID and token together with
 * the stored ID file. setUp clears the service's static sManager, sets the firebase.apiKey system
 * property that tearDown removes, launches the activity and drains its launch line. service()
 * builds a fresh service on each call. toBackground makes the process look cached to the
 * ActivityManager shadow, and posted() reads notification 0.
 */
package com.selmevik.bell;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.PowerManager;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirebaseTest {
    private MxActivity mActivity;
    private NativeLog mNative;

    @Before
    public void setUp() throws Exception {
        NativeLog.clearStatic(MyFirebaseMessagingService.class, "sManager");
        // The key shows up in the notificationKeysChanged line. The no-key test clears it to show
        // that nothing is forwarded without it.
        System.setProperty("firebase.apiKey", "api-key");
        mActivity = Robolectric.buildActivity(MxActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Past the launch's own forward
        new NativeLog().after(Duration.ofSeconds(3));
        mNative = new NativeLog();
    }

    @After
    public void tearDown() {
        System.clearProperty("firebase.apiKey");
    }

    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // A cached importance for the app's package is what makes pushes post notifications here.
        // Without this call, the foreground test finds nothing posted.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        process.pkgList = new String[] {mActivity.getPackageName()};
        shadowOf(mActivity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    private Notification posted() {
        // Only id 0 is read. In the background test, the later pir push shows its alarm channel
        // under this same id.
        return shadowOf(mActivity.getSystemService(NotificationManager.class)).getNotification(0);
    }

    private static RemoteMessage push(Map<String, String> data) {
        // Every push carries the same notification with sound "ring.wav". Only the data map
        // differs between tests.
        return new RemoteMessage(data, new RemoteMessage.Notification("Bell", "Someone rings", "ring.wav"));
    }

    /** The phone ID that newPhoneIDChanged forwarded: its second argument. */
    private String forwardedPhoneID() throws Exception {
        // For "newPhoneIDChanged old new phone", split gives index 0 the name, 1 the old ID, 2 the
        // new ID and 3 the last field.
        return mNative.await("newPhoneIDChanged ").split(" ")[2];
    }

    private String storedPhoneID() throws Exception {
        // Comparing this file with the forwarded ID shows that the forward and the stored ID
        // agree.
        return new String(Files.readAllBytes(new File(mActivity.getExternalFilesDir(null), "SELMEVIK_PushIDs.txt").toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void pushIsForwardedAndNotifiedInTheBackground() throws Exception {
        // The screen is off before the push. The assertions afterwards find a wake lock held and a
        // 1000 ms vibration.
        shadowOf(mActivity.getSystemService(PowerManager.class)).turnScreenOn(false);
        toBackground();
        service().onMessageReceived(push(Map.of("fip", "10.1.2.3")));
        assertEquals(List.of("jsonReceived {\"fip\":\"10.1.2.3\"} 18"), mNative.after(Duration.ofSeconds(1)));
        // A push with "fip" data goes to the "ring" channel. The "sensortype" pir push below goes
        // to "alarm".
        assertEquals("ring", posted().getChannelId());
        assertEquals("Someone rings", shadowOf(posted()).getContentText());
        assertEquals(mActivity.getColor(R.color.not_icon_color), posted().color);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(1000, shadowOf(mActivity.getSystemService(Vibrator.class)).getMilliseconds());

        service().onMessageReceived(push(Map.of("sensortype", "pir")));
        assertEquals("alarm", posted().getChannelId());
    }

    @Test
    public void pushesWithoutNotificationOrDataAreDroppedAndInTheForegroundNotPosted() throws Exception {
        // A message without a notification part is dropped, and so is one with empty data. Neither
        // forwards anything or vibrates.
        service().onMessageReceived(new RemoteMessage(Map.of("fip", "10.1.2.3"), null));
        service().onMessageReceived(push(Map.of()));
        assertEquals(List.of(), mNative.after(Duration.ofSeconds(1)));
        assertEquals(0, shadowOf(mActivity.getSystemService(Vibrator.class)).getMilliseconds());
        // In the foreground the push is still forwarded, but nothing is posted.
        service().onMessageReceived(push(Map.of("fip", "10.1.2.3")));
        assertEquals(1, mNative.after(Duration.ofSeconds(1)).size());
        assertNull(posted());
    }

    @Test
    public void channelSoundIsReplacedByANumberedChannel() {
        // Each update returns a new ID with the next number, ring@1 and then ring@2. The replaced
        // ring@1 channel is deleted.
        assertEquals("ring@1", MyFirebaseMessagingService.updateChannelSound("ring", "alarm.wav"));
        assertEquals("ring@2", MyFirebaseMessagingService.updateChannelSound("ring", "ring.wav"));
        NotificationManager manager = mActivity.getSystemService(NotificationManager.class);
        assertNull(manager.getNotificationChannel("ring@1"));
        // The numbered channel keeps the "Door bell" name and takes the sound of the given file.
        assertEquals(Helpers.getToneUri(R.raw.ring), manager.getNotificationChannel("ring@2").getSound());
        assertEquals("Door bell", manager.getNotificationChannel("ring@2").getName());
        // An empty sound, or a base channel that does not exist, gives null.
        assertNull(MyFirebaseMessagingService.updateChannelSound("ring", ""));
        assertNull(MyFirebaseMessagingService.updateChannelSound("bell", "ring.wav"));

        toBackground();
        service().onMessageReceived(push(Map.of("fip", "10.1.2.3")));
        // Later pushes use the numbered channel.
        assertEquals("ring@2", posted().getChannelId());
    }

    @Test
    public void deviceIsRegisteredWithItsStoredPhoneID() throws Exception {
        MyFirebaseMessagingService.notifyIDs(mActivity);
        String line = mNative.await("newPhoneIDChanged ");
        String[] ids = line.split(" ");
        // Four parts: the name, two IDs, and a last field that reads "robolectric" here.
        assertEquals(4, ids.length);
        assertEquals("robolectric", ids[3]);
        assertEquals(storedPhoneID(), ids[2]);
        String keys = mNative.await("notificationKeysChanged ");
        // The key line holds the API key from setUp, followed by the token.
        assertTrue(keys, keys.startsWith("notificationKeysChanged api-key "));
        // The toast names the callers, then the text: here the token.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" - " + keys.split(" ")[2]));

        // A fresh log, so the waits below see only the lines from requestIDs. They equal the
        // earlier ones.
        mNative = new NativeLog();
        service().requestIDs(mActivity);
        assertEquals(line, mNative.await("newPhoneIDChanged "));
        assertEquals(keys, mNative.await("notificationKeysChanged "));

        // Deleting the installation changes the token that the next notifyIDs forwards.
        service().deleteFirebaseInstallation();
        mNative = new NativeLog();
        MyFirebaseMessagingService.notifyIDs(mActivity);
        assertNotEquals(keys, mNative.await("notificationKeysChanged "));
    }

    @Test
    public void nothingIsForwardedWithoutAnApiKey() throws Exception {
        System.clearProperty("firebase.apiKey");
        MyFirebaseMessagingService.notifyIDs(mActivity);
        // The static requestIDs of the other service is checked too. Neither call forwards
        // anything.
        MyFirebaseInstanceIdService.requestIDs(mActivity);
        assertEquals(List.of(), mNative.after(Duration.ofSeconds(1)));
    }

    @Test
    public void legacyRegistrationKeepsThePhoneIDUntilTheInstanceIsDeleted() throws Exception {
        Robolectric.buildService(MyFirebaseInstanceIdService.class).create().get().onTokenRefresh();
        String first = forwardedPhoneID();
        assertEquals(storedPhoneID(), first);
        // The toast ends with the chain of callers, then the text.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().endsWith(" - onTokenRefresh - notifyIDs - determineActualPhoneID: 3"));

        mNative = new NativeLog();
        MyFirebaseInstanceIdService.requestIDs(mActivity);
        assertEquals(first, forwardedPhoneID());

        mNative = new NativeLog();
        // Deleting the instance forwards a new phone ID and rewrites the stored file with it.
        MyFirebaseInstanceIdService.deleteFirebaseInstance(mActivity);
        String renewed = forwardedPhoneID();
        assertNotEquals(first, renewed);
        assertEquals(storedPhoneID(), renewed);
    }
}
