/*
 * Tests the activity's launch handling and its helpers. This covers notification channels, the
 * wifi lock and audio mode across pause and resume, settings import from shared text, files and
 * pickers, refused inputs, deep links, intents from the notification center, export through a
 * chooser, system bar flags and the settings XML resources. setUp clears three statics and creates
 * mNative before any launch, so forwarded() returns everything the test's launches forward, after
 * a 5 s wait.
 */
package com.selmevik.bell;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.Window;

import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MxActivityTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();
    private NativeLog mNative;

    @Before
    public void setUp() throws Exception {
        NativeLog.clearStatic(MyFirebaseMessagingService.class, "sManager");
        NativeLog.clearStatic(MxAudioManager.class, "sAudioManager");
        // FileProvider caches its path setup per authority in this static. Clearing it makes the
        // provider build that setup again against this test's app.
        NativeLog.clearStatic(FileProvider.class, "sCache");
        mNative = new NativeLog();
    }

    private static ActivityController<MxActivity> launch(Intent intent) {
        // setup() runs create, start, resume and visible, so each launch handles its intent before
        // returning.
        return Robolectric.buildActivity(MxActivity.class, intent).setup();
    }

    private static String scheme() throws Exception {
        // Reads the private static scheme constant by reflection, so the links below do not
        // hard-code it.
        Field field = MxActivity.class.getDeclaredField("kSelmevikLiveScheme");
        field.setAccessible(true);
        return (String) field.get(null);
    }

    private File file(String content) throws Exception {
        File file = mFolder.newFile();
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private List<String> forwarded() throws Exception {
        // 5 s covers delayed forwards. The deep-link test shows nothing at 3.9 s, but the line
        // arrives afterwards.
        return mNative.after(Duration.ofSeconds(5));
    }

    @Test
    public void startRegistersChannelsAndHoldsTheLockWhileResumed() throws Exception {
        ActivityController<MxActivity> controller = launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a=1"));
        MxActivity activity = controller.get();
        assertEquals(activity.getColor(R.color.statusBarColor), activity.getWindow().getStatusBarColor());
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        NotificationChannel ring = manager.getNotificationChannel("ring");
        assertEquals("Door bell", ring.getName());
        assertEquals("Someone rings at the door", ring.getDescription());
        assertEquals(Helpers.getToneUri(R.raw.ring), ring.getSound());
        assertEquals(activity.getColor(R.color.selmevikBlue), ring.getLightColor());
        NotificationChannel alarm = manager.getNotificationChannel("alarm");
        assertEquals("Alarm", alarm.getName());
        assertEquals("A sensor raised an alarm", alarm.getDescription());
        assertEquals(Helpers.getToneUri(R.raw.alarm), alarm.getSound());

        assertEquals(AudioManager.STREAM_VOICE_CALL, activity.getVolumeControlStream());
        // One wifi lock is held while resumed and none after pause.
        assertEquals(1, shadowOf(activity.getSystemService(WifiManager.class)).getActiveLockCount());
        assertEquals(AudioPeripheralMonitoringService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        AudioManager audio = activity.getSystemService(AudioManager.class);
        // Set to communication mode first, so the reset to normal on pause is visible.
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        controller.pause();
        assertEquals(0, shadowOf(activity.getSystemService(WifiManager.class)).getActiveLockCount());
        assertEquals(AudioManager.MODE_NORMAL, audio.getMode());
        controller.resume();
        // The intent is handled once, however often the activity resumes.
        assertEquals(List.of("fileDataReceived a=1"), forwarded());
    }

    @Test
    public void channelsTakeTheirIDsAndSoundsFromTheSettingsFile() throws Exception {
        // The fixed path that Helpers.searchForProperty reads
        File conf = new File("/data/user/0/com.selmevik.bell/files/.config/Selmevik/MxBell.conf");
        conf.getParentFile().mkdirs();
        // ringChannel renames the ring channel to "door", and ring=alarm.wav gives it the alarm
        // sound. The blank line does not stop the later entries from being read.
        Files.write(conf.toPath(), "ringChannel=door\n\nring=alarm.wav\nalarmChannel=alarm\n".getBytes(StandardCharsets.UTF_8));
        try {
            MxActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
            NotificationManager manager = activity.getSystemService(NotificationManager.class);
            assertNull(manager.getNotificationChannel("ring"));
            assertEquals(Helpers.getToneUri(R.raw.alarm), manager.getNotificationChannel("door").getSound());
            assertEquals(Helpers.getToneUri(R.raw.alarm), manager.getNotificationChannel("alarm").getSound());
        } finally {
            // The path is fixed and lies outside the temporary folder, so it is deleted to keep it
            // from reaching other tests.
            conf.delete();
        }
    }

    @Test
    public void sharedTextIsImported() throws Exception {
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "a=1\nb=2"));
        // Shared text has its newline forwarded as a backslash and "n", with no trailing newline
        // added.
        assertEquals(List.of("fileDataReceived a=1\\nb=2"), forwarded());
    }

    @Test
    public void settingsFilesAreImportedFromEachSource() throws Exception {
        // The same file arrives through VIEW data, SEND clip data and GET_CONTENT data. A file
        // inside the app is then opened through OPEN_DOCUMENT with the URI from findFileUri.
        Uri file = Uri.fromFile(file("a=1\r\nb=2"));
        launch(new Intent(Intent.ACTION_VIEW, file));
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setClipData(ClipData.newRawUri("", file));
        launch(send);
        MxActivity activity = launch(new Intent(Intent.ACTION_GET_CONTENT, file)).get();
        Files.write(new File(activity.getFilesDir(), "picked").toPath(), "c=3".getBytes(StandardCharsets.UTF_8));
        launch(new Intent(Intent.ACTION_OPEN_DOCUMENT, Helpers.findFileUri(activity, "picked")));

        // importSettings starts a picker with request code 1 wrapping GET_CONTENT. The result
        // delivered here carries a third file.
        new Share(activity).importSettings();
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("d=4"))));

        // "a=1\r\nb=2" comes out as a=1\nb=2\n: CRLF becomes LF, and a trailing newline is added
        // to file contents.
        assertEquals(List.of("fileDataReceived a=1\\nb=2\\n", "fileDataReceived a=1\\nb=2\\n",
                "fileDataReceived a=1\\nb=2\\n", "fileDataReceived c=3\\n", "fileDataReceived d=4\\n"), forwarded());
    }

    @Test
    public void importRefusesEmptyInputAndFilesOfTheAppsOwnData() throws Exception {
        // Empty text, an empty file, an ftp URI, and a file in the app's data directory are all
        // refused.
        launch(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, ""));
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file(""))));
        MxActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("ftp://host/a"))).get();
        File own = new File(activity.getApplicationInfo().dataDir, "own.conf");
        Files.write(own.toPath(), "a=1".getBytes(StandardCharsets.UTF_8));
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own)));
        // "../<dir name>/own.conf" resolves to the same file, so spelling the data directory
        // another way is refused as well.
        launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(own.getParent(), "../" + new File(own.getParent()).getName() + "/own.conf"))));
        assertEquals(List.of(), forwarded());
    }

    @Test
    public void deepLinkForwardsTheCameraAddress() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://?fip=10.1.2.3")));
        // Nothing arrives within 3.9 s. The line then carries the fip with an empty evnt and name,
        // plus a time field.
        List<String> lines = mNative.after(Duration.ofMillis(3900));
        assertEquals(List.of(), lines);
        String line = mNative.await("jsonReceived ");
        assertTrue(line, line.startsWith("jsonReceived {\"fip\":\"10.1.2.3\",\"evnt\":\"\",\"name\":\"\",\"time\":\""));
    }

    @Test
    public void deepLinksOfAnotherFormAreRefused() throws Exception {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + scheme() + "://?fip=10.0.0.1")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://?fip=192.168.1.1")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme() + "://?fip=10.1.2.3&x=1")));
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/?fip=10.1.2.3")));
        List<String> lines = forwarded();
        assertEquals(1, lines.size());
        assertTrue(lines.get(0), lines.get(0).startsWith("jsonReceived {\"fip\":\"10.0.0.1\""));
    }

    @Test
    public void pushFromTheNotificationCenterIsForwardedAndCleared() throws Exception {
        NotificationManager manager = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        manager.notify(0, new NotificationCompat.Builder(RuntimeEnvironment.getApplication(), "ring").setSmallIcon(R.drawable.not_icon).build());
        // The notification posted before launch is cleared. The forwarded JSON has fromNotCenter
        // true even though the extra was false.
        launch(new Intent(".MxActivity").putExtra("fip", "10.1.2.3").putExtra("fromNotCenter", false));
        assertEquals(0, manager.getActiveNotifications().length);
        List<String> lines = forwarded();
        assertEquals(1, lines.size());
        // Strips the leading name and the trailing number so that only the JSON text is parsed.
        JSONObject json = new JSONObject(lines.get(0).substring("jsonReceived ".length(), lines.get(0).lastIndexOf(' ')));
        assertEquals("10.1.2.3", json.getString("fip"));
        assertTrue(json.getBoolean("fromNotCenter"));
    }

    @Test
    public void exportedSettingsReachTheChosenDocument() throws Exception {
        MxActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String name = activity.getString(R.string.settingsFileCustom2);
        new Share(activity).shareSettings();
        // With no settings file present, shareSettings starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        Files.write(new File(activity.getFilesDir(), name).toPath(), "a=1\nb=2".getBytes(StandardCharsets.UTF_8));
        new Share(activity).shareSettings();
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // Request code 2 carries a SEND with the provider's content URI, plus an initial
        // CREATE_DOCUMENT choice.
        assertEquals(2, chooser.requestCode);
        Intent send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Helpers.findFileUri(activity, name), send.getData());
        Intent create = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
        assertEquals("content://com.selmevik.bell.fileprovider/files/" + name, send.getData().toString());

        File target = mFolder.newFile();
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(target)));
        // The exported copy gets a trailing newline, so "a=1\nb=2" becomes "a=1\nb=2\n".
        assertEquals("a=1\nb=2\n", new String(Files.readAllBytes(target.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void systemBarsShowHideAndToggle() {
        Window window = launch(new Intent(Intent.ACTION_MAIN)).get().getWindow();
        // After launch only the layout flags are set. Hiding adds FULLSCREEN, and each toggle
        // flips that flag.
        int visible = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        assertEquals(visible, window.getDecorView().getSystemUiVisibility());
        Helpers.hideSystemGui(window);
        assertEquals(visible | View.SYSTEM_UI_FLAG_FULLSCREEN, window.getDecorView().getSystemUiVisibility());
        Helpers.toggleSystemGui(window);
        assertEquals(visible, window.getDecorView().getSystemUiVisibility());
        Helpers.toggleSystemGui(window);
        assertEquals(visible | View.SYSTEM_UI_FLAG_FULLSCREEN, window.getDecorView().getSystemUiVisibility());
    }

    @Test
    public void settingsResourcesOpen() throws Exception {
        MxActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // Each of the four settings resource ids opens as XML whose first tag is "settings".
        for (int id : new int[] {Common.kSettingsFileXML, Common.kSettingsFileCustom, Common.kSettingsFileCustom2, Common.kSettingsFile}) {
            XmlResourceParser parser = activity.getResources().getXml(id);
            assertEquals(XmlResourceParser.START_DOCUMENT, parser.next());
            assertEquals(XmlResourceParser.START_TAG, parser.next());
            assertEquals("settings", parser.getName());
        }
    }
}
