/*
 * Hosts the Qt application and turns incoming Android intents into data for the native side.
 * Shared text, picked or opened settings files, links in the live scheme or http(s), and
 * notification extras are forwarded through SettingsCallbacks or NotificationCallbacks.
 * onNewIntent only stores the intent, and onResume passes it to handleIntent unless it already
 * carries the consumed marker; handleIntent sets that marker first, so each intent is dispatched
 * once. onResume and onPause work as a pair: resume acquires the reference-counted multicast lock
 * and starts the audio peripheral service, and pause releases the lock, resets the shared
 * MxAudioManager and stops the service. Activity results for the import and export request codes
 * rejoin the same paths.
 */
package com.selmevik.bell;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;

public class MxActivity extends QtActivity {

    // Logging
    private static final String TAG = MxActivity.class.getSimpleName();

    // Message codes
    private static final String kIntentConsumed = "INTENT_CONSUMED";

    // URL schemes
    private static final String kSelmevikLiveScheme = "mobotixlive";
    private static final String kHttpScheme = "http";
    private static final String kHttpsScheme = "https";
    private static final String kContentScheme = "content";
    private static final String kFileScheme = "file";

    // FileHandle
    private static final String kReadMode = "r";

    // WifiManager.MulticastLock
    private static final String kMulticastLockTag = "com.selmevik.bell.lock";

    // AudioPeripheralMonitoringService
    private static final Class kAudioPeripheralMonitoringService = AudioPeripheralMonitoringService.class;

    // Member variables
    private volatile WifiManager.MulticastLock m_MulticastLock = null;

    // Application flow
    private void handleIntent(Intent intent) {
        Log.i(TAG, "################ handleIntent.");
        if (null == intent) {
            Log.e(TAG, "intent is null or empty");
            return;
        }

        Log.d(TAG, "Intent contains " + Helpers.intentToString(intent));

        // Mark intent as consumed
        intent.putExtra(kIntentConsumed, true);

        // Intent has to be handled/consumed
        String action = intent.getAction();
        // The consumed marker is already set here, so an intent without an action is also treated
        // as consumed and is not retried on the next resume.
        if (null == action) {
            Log.e(TAG, "action is null or empty");
            return;
        }

        // A SEND intent is first read as plain text. If it has no non-empty EXTRA_TEXT,
        // handleSendIntent returns false and the same intent is tried as a file or link through
        // its data URI or its first clip item.
        if (Intent.ACTION_SEND.equals(action)) {
            if (!handleSendIntent(intent)) {
                // Fall back to the view handling for shared files
                handleViewIntent(intent);
            }
        } else if (Intent.ACTION_VIEW.equals(action)) {
            handleViewIntent(intent);
        } else if (Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_OPEN_DOCUMENT.equals(action) ) {
            // GET_CONTENT and OPEN_DOCUMENT share the view path. Any other action, including a
            // normal launcher start, ends in the notification branch below, which forwards
            // whatever extras the intent carries.
            handleOpenDocumentIntent(intent);
        } else {
            // Handle pushes triggered from notification center
            handlePushFromNotificationCenter(intent);
        }
    }

    private boolean handleSendIntent(Intent intent) {
        if (null == intent) {
            Log.e(TAG, "intent is null or empty");
            return false;
        }

        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            Log.e(TAG, "bundle is null or empty");
            return false;
        }

        // With "" as the default, a missing or null text yields an empty string.
        // handleImportedData rejects that, which makes the SEND path fall back to view handling.
        String content = bundle.getString(Intent.EXTRA_TEXT,"");
        if (null == content) {
            Log.e(TAG, "bundle extra text is null or empty");
            return false;
        }

        return handleImportedData(content);
    }

    private boolean handleViewIntent(Intent intent) {
        if (null == intent) {
            Log.e(TAG, "intent is null or empty");
            return false;
        }

        // Interpret uri of intent
        Uri uri = intent.getData();
        // Some senders put the file only in ClipData. Just the first item is used and any further
        // items are ignored.
        if (null == uri) {
            Log.e(TAG, "uri is null or empty. Trying clip data");
            ClipData clipData = intent.getClipData();
            if (null == clipData || clipData.getItemCount() == 0) {
                Log.e(TAG, "uri is null or empty.");
                return false;
            }
            uri = clipData.getItemAt(0).getUri();
            if (null == uri) {
                Log.e(TAG, "uri is null or empty.");
                return false;
            }
        }

        Log.d(TAG, "handleViewIntent: " + uri.toString());

        // Interpret scheme of uri
        String scheme = uri.getScheme();
        if (scheme == null || scheme.isEmpty()) {
            Log.e(TAG, "scheme is null or empty");
            return false;
        }

        // file and content URIs are read as text and forwarded as settings data, the live scheme
        // and http(s) go to link handling, and any other scheme returns false as not handled.
        Log.d(TAG, "scheme is: " + scheme);

        // Handle file URLs, content URLs and Deep and App linking
        if (scheme.equals(kFileScheme)) {
            // Import of settings
            return readImportedFile(fileHandleForFileScheme(uri));
        } else if (scheme.equals(kContentScheme)) {
            // Import of settings
            return readImportedFile(fileHandleForContentScheme(uri));
        } else if (scheme.equals(kSelmevikLiveScheme) || scheme.equals(kHttpScheme) || scheme.equals(kHttpsScheme)) {
            // Deep and App linking
            return handleDeepAndAppLinking(uri);
        } else {
            return false;
        }
    }

    private boolean handleOpenDocumentIntent(Intent intent) {
        // The URI comes from getData, or from the first clip item, exactly as for VIEW.
        return handleViewIntent(intent);
    }

    private void saveToDownloads(Intent intent){
        // Copies the custom settings file into the URI chosen by the user. The target is opened in
        // write mode. Any failure is only printed.
        Log.d(TAG, "Intent contains " + Helpers.intentToString(intent));
        try {
            // The source is the custom settings file found by name through Helpers.findFile. Its
            // whole content is read into memory before the target is opened.
            String settingsFileName = getResources().getString(R.string.settingsFileCustom2);
            File settingsFile = Helpers.findFile(this, settingsFileName);
            FileInputStream inputStream = new FileInputStream(settingsFile);
            String fileContent = Helpers.readFromFileInputStream(inputStream);
            Uri uri = intent.getData();
            final ContentResolver resolver = this.getContentResolver();
            // The destination is the URI delivered with the activity result for the
            // write-to-downloads request code.
            final ParcelFileDescriptor fd = resolver.openFileDescriptor(uri, "w");
            FileOutputStream outputStream = new FileOutputStream(fd.getFileDescriptor());
            Helpers.writeDataToFile(outputStream, fileContent);
            outputStream.close();
            fd.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean handlePushFromNotificationCenter(Intent intent) {
        if (null == intent) {
            return false;
        }

        // Interpret bundle of intent
        Bundle bundle = intent.getExtras();
        if (null == bundle) {
            Log.e(TAG, "bundle is null or empty");
            return false;
        }

        Set<String> keys = bundle.keySet();
        if (null == keys) {
            Log.e(TAG, "keys is null or empty");
            return false;
        }

        // Put real pushes into a JSON object
        JSONObject json = new JSONObject();
        // JSONObject.wrap converts each extra into a JSON-compatible value. The INTENT_CONSUMED
        // marker that handleIntent added is one of these keys, so it also ends up in the JSON. If
        // a single put fails, the whole push is dropped with false.
        for (String key : keys) {
            try {
                // Wrap current object => land bundle entries in JSONs
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Mark push as coming from notification center
        try {
            json.put("fromNotCenter", true);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }

        NotificationCallbacks.forwardJsonReceived(json, 2000);

        // Clear pushes again
        clearPushFromNotificationCenter();
        return true;
    }

    /**
     * cancelAll removes every notification this app has posted, not only the one that opened the
     * activity.
     */
    private void clearPushFromNotificationCenter() {
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (null == notificationManager) {
            return;
        }
        notificationManager.cancelAll();
    }

    /**
     * Shared text and file contents both arrive here. Empty content counts as not handled, which
     * in the SEND path triggers the view fallback.
     */
    private boolean handleImportedData(String content) {
        if (null == content || content.isEmpty()) {
            Log.e(TAG, "content is null or empty");
            return false;
        }

        Log.d(TAG, "content: " + content);
        SettingsCallbacks.forwardFileDataReceived(content, 0);
        return true;
    }

    private boolean readImportedFile(FileReader fileReader) {
        if (null == fileReader) {
            Log.e(TAG, "fileReade is null or empty");
            return false;
        }

        try {
            // Instantiate a BufferedReader on custom settings
            BufferedReader bufferedReader = new BufferedReader(fileReader);

            // Instantiate a StringBuilder for file content
            StringBuilder fileContent = new StringBuilder();

            // Read
            try {
                // Lines are joined again with '\n', so line endings are normalised and a final
                // newline is always added: "a\r\nb" becomes "a\nb\n". A read error stops reading,
                // but the text read so far is still forwarded. An empty file gives "" and is
                // rejected downstream.
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    fileContent.append(line).append('\n');
                }
            } catch (IOException e) {
                // Handle all IO exceptions . . .
                e.printStackTrace();
            }
            finally {
                // Free resources
                bufferedReader.close();
            }

            return handleImportedData(fileContent.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    // Android life-cycle functions
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // If any step throws, the stack trace is printed and the remaining steps are skipped.
        // obtainAudioManager stores the audio service in MxAudioManager's static field; without
        // it, the prepare and reset methods there do nothing.
        try {
            super.onCreate(savedInstanceState);

            Log.i(TAG, "################ onCreate.");

            // Set up the system UI of the activity window
            Helpers.showSystemGui(getWindow());

            // Initialize FCM members
            MyFirebaseMessagingService.setContext(this);

            // Register channels
            MyFirebaseMessagingService.registerChannels();

            // Set up audio manager for Android
            MxAudioManager.obtainAudioManager(this);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // While the activity is in the foreground, the hardware volume keys adjust the voice-call
        // stream. onPause restores the default stream.
        Log.i(TAG, "################ onResume.");

        // Set up the volume control for this activity
        setVolumeControlStream(android.media.AudioManager.STREAM_VOICE_CALL);

        // Obtain acquired Multicast lock
        obtainAcquiredMulticastLock();

        // Start the service to listen to the audio state changes
        if (!isServiceRunning(kAudioPeripheralMonitoringService)){
            // A failure from startService, or a null component name that makes toString throw,
            // only results in a printed stack trace.
            try {
                ComponentName cn = startService(new Intent(this, kAudioPeripheralMonitoringService));
                Log.i(TAG,"################" + cn.toString());
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        // Get intent
        Intent intent = getIntent();
        // getIntent returns the launch intent or the one stored by onNewIntent. The consumed extra
        // set in handleIntent stays on that object, so later resumes skip it.
        if (null == intent) {
            return;
        }

        // Only handle intent if it wasn't consumed already
        if (false == intent.getBooleanExtra(kIntentConsumed, false)) {
            handleIntent(intent);
        }
   }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onPause()
    {
        // The volume keys go back to the default stream.
        super.onPause();

        // Release volume control for this activity/served app
        setVolumeControlStream(android.media.AudioManager.USE_DEFAULT_STREAM_TYPE);

        // Release audio manager
        MxAudioManager.reset();

        // Release Multicast lock
        releaseMulticastLock();

        // Stop the audio monitoring service if it is running
        if (isServiceRunning(kAudioPeripheralMonitoringService)) {
            Intent stopIntent = new Intent(this, kAudioPeripheralMonitoringService);
            stopService(stopIntent);
        }
    }

    @Override
    public void onStop()
    {
        // reset runs again in onStop and onDestroy. It only returns early when no audio manager
        // was ever obtained, so each call applies normal mode again and abandons focus.
        super.onStop();
        // Release audio manager
        MxAudioManager.reset();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Release audio manager
        MxAudioManager.reset();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        // The new intent replaces getIntent() but is not handled here. The following onResume
        // dispatches it, because it does not yet carry the consumed marker.
        super.onNewIntent(intent);

        // Set received intent
        setIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Log.i(TAG, "################ onActivityResult.");
        // An import request code is a picked settings file, handled like an incoming intent. A
        // write-to-downloads request code is the target for saving settings.
        if( (resultCode == RESULT_OK) && (requestCode == Common.sMxBellSettingsInAppImport)) {
            Log.d(TAG, "data.getDataString(): " +  intent.getDataString());
            if (intent.getAction() == null) {
                // Treat results without an action as picked content
                intent.setAction(Intent.ACTION_GET_CONTENT);
            }
            // handleIntent also marks this result intent as consumed. It is not the activity's own
            // intent, so this does not affect onResume.
            handleIntent(intent);
        }
        if ((resultCode == RESULT_OK) && (requestCode == Common.sMxBellSettingsWriteToDownloads)){
            saveToDownloads(intent);
        }
    }

    // Helpers
    private boolean isServiceRunning(Class<?> serviceClass) {
        // Checks by fully qualified class name against the system's list of running services.
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
    /**
     * The lock is created once, with double-checked locking on the volatile field, and is
     * reference counted, so each acquire must be matched by one release: onResume acquires and
     * onPause releases. If the Wi-Fi service is unavailable, the method returns without a lock,
     * and the later release only logs.
     */
    public void obtainAcquiredMulticastLock() {
        if (null == m_MulticastLock) {
            synchronized(this) {
                if (null == m_MulticastLock) {
                    WifiManager wifiManager = (WifiManager)getSystemService(Context.WIFI_SERVICE);
                    if (null == wifiManager) {
                        Log.wtf(TAG, "Can't get WIFI Service");
                        return;
                    }
                    m_MulticastLock = wifiManager.createMulticastLock(kMulticastLockTag);
                    m_MulticastLock.setReferenceCounted(true);
                }
            }
        }
        m_MulticastLock.acquire();
    }
    /**
     * Each call drops one reference. The lock stays held until the count reaches zero.
     */
    public void releaseMulticastLock() {
        if (null == m_MulticastLock) {
            Log.wtf(TAG, "Multicast lock doesn't exist");
            return;
        }
        m_MulticastLock.release();
    }

    private boolean hasValidLinkingUrlFormat(Uri uri) {
        Pattern p = Pattern.compile("^(http(s)?:[/]{2})?mobotixlive:[/]{2}([?]{1}fip=10[.][0-9]{1,3}[.][0-9]{1,3}[.][0-9]{1,3})?$");
        Matcher m = p.matcher(uri.toString());
        if(!m.matches()) {
            return false;
        }
        return true;
    }
    /**
     * Canonicalising first resolves symbolic links and .. segments before the containment check.
     * Files inside the app's own data directory, and any exception, yield null, which
     * readImportedFile treats as not handled.
     */
    private FileReader fileHandleForFileScheme(Uri uri) {
        try {
            // Instantiate single file
            File singleFile = new File(uri.getPath()).getCanonicalFile();
            if (isInsideDirectory(singleFile, new File(getApplicationInfo().dataDir))) {
                Log.e(TAG, "file lies within the application data directory");
                return null;
            }
            return new FileReader(singleFile);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The separator suffix keeps sibling directories apart. With directory /data/app, the path
     * /data/app/x is inside, /data/appx is not, and /data/app itself counts as inside.
     */
    private boolean isInsideDirectory(File file, File directory) throws IOException {
        String directoryPath = directory.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        return filePath.equals(directoryPath) || filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Mode "r" asks the provider for read access. A null descriptor or any exception yields null.
     */
    private FileReader fileHandleForContentScheme(Uri uri) {
        try {
            // Retrieve resolver params
            ContentResolver resolver = getContentResolver();
            ParcelFileDescriptor inputPFD = resolver.openFileDescriptor(uri, kReadMode);
            if(null == inputPFD) {
                Log.e(TAG, "inputPFD is null or empty");
                return null;
            }

            // (Un-)Wrap parcel
            FileDescriptor fd = inputPFD.getFileDescriptor();
            return new FileReader(fd);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Links that fail the format check are not handled. A matching link with no query still counts
     * as handled, because linkToCamera accepts an empty address.
     */
    private boolean handleDeepAndAppLinking(Uri uri) {
        if (!hasValidLinkingUrlFormat(uri)) {
            return false;
        }
        return linkToCamera(obtainFIP(uri));
    }

    /**
     * Only the address is filled in: the event and name fields stay empty, and the time is the
     * current local time in Date.toString form.
     */
    private boolean linkToCamera(String encodedQuery) {
        // Validate encoded query
        if (TextUtils.isEmpty(encodedQuery)) {
            return true;
        }

        try {
            // Create json that looks like a camera push
            JSONObject json = new JSONObject();
            // Incoming FIP
            json.put("fip", encodedQuery);
            // Incoming event name
            json.put("evnt", "");
            // Incoming camera name
            json.put("name", "");
            // Incoming time
            json.put("time", Calendar.getInstance().getTime().toString());
            // Forward json to the camera position timeline
            NotificationCallbacks.forwardJsonReceived(json, 4000);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Splitting on '=' gives ["fip", address], and index 1 is returned. hasValidLinkingUrlFormat
     * has already limited the query to that single fip parameter, so it contains exactly one '='.
     */
    private String obtainFIP(Uri uri) {
        // Obtain encoded query, e.g. for [...]?fip=10.124.199.2
        String encodedQuery = uri.getQuery();
        if (TextUtils.isEmpty(encodedQuery)) {
            return "";
        }
        return encodedQuery.split("=")[1];
    }
}
