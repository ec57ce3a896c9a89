/*
 * Collects a set of device identifiers and forwards them to the app through NotificationCallbacks,
 * both when Firebase refreshes its token and when code calls requestIDs or deleteFirebaseInstance.
 * Each path ends in notifyIDs, which stores the given context in sContext for every helper and
 * toast. It then builds a hashed hardware ID, a random candidate ID, the persisted app ID, the
 * device name and the FCM token. The app ID is read from a text file in the app's external files
 * directory and written only when none is stored or when sForceNewPhoneID is set, so the same ID
 * comes back on later calls.
 */
package com.selmevik.bell;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.UUID;

public class MyFirebaseInstanceIdService extends FirebaseInstanceIdService
{
    private static final String TAG = "MyFirebaseIDService";
    /**
     * Holds the context from the latest notifyIDs call; the file helpers and ToastRunnable read it
     * later, possibly from another thread.
     */
    static Context sContext;
    /**
     * True only while deleteFirebaseInstance's thread holds the class lock, telling
     * determineActualPhoneID to overwrite the stored ID.
     */
    private static boolean sForceNewPhoneID;
    private static final String sFileName = "SELMEVIK_PushIDs.txt";

    public MyFirebaseInstanceIdService()
    {
        Log.d(TAG, "########### " + "MyFirebaseInstanceIdService created");
    }

    @Override
    public void onTokenRefresh()
    {
        // The service itself serves as the context here.
        notifyIDs(this);
    }

    /**
     * @param context Context of active activity
     */
    public static void requestIDs(Context context)
    {
        // Runs on the caller's thread, including the file reads and writes and the token request.
        notifyIDs(context);
        // This value is only logged; the IDs passed to the callbacks come from notifyIDs.
        String internalAndroidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, internalAndroidID);
    }

    /**
     * Forces generation of a new phone ID on a background thread.
     * @param context Context of active activity
     */
    public static void deleteFirebaseInstance(Context context)
    {
        Log.d(TAG, "Renew certificate is called. Forcing new phone ID generation.");
        // Runs in the background, so the caller returns before the new ID is stored.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // notifyIDs is static synchronized on this same class monitor, so the lock is
                // reentrant and no other notifyIDs call can run while the flag is true.
                synchronized (MyFirebaseInstanceIdService.class)
                {
                    sForceNewPhoneID = true;
                    notifyIDs(context);
                    // Cleared so that later calls reuse the ID just written instead of replacing
                    // it again.
                    sForceNewPhoneID = false;
                }
            }
        }).start();
    }

    private static synchronized void notifyIDs(Context context)
    {
        // Must be set before any helper below, since they all read sContext.
        sContext = context;
        showToast("notifyIDs");
        Log.d(TAG, "MyFirebaseInstanceIdService::notifyIDs is called");
        // The old ID depends only on the hardware, the new one is random on every call, and the
        // actual one is the stored ID unless none exists or a new one is forced.
        String oldPhoneID = obtainOldPhoneID();
        String newPhoneID = obtainNewPhoneID();
        String actualPhoneID = determineActualPhoneID(newPhoneID);
        String nameOfUser = obtainPhoneUserName();
        String firebaseToken = obtainFirebaseToken();
        notifyAppAboutChanges(nameOfUser, oldPhoneID, actualPhoneID, firebaseToken);
    }

    private static String obtainOldPhoneID()
    {
        String fingerprint = Build.FINGERPRINT;
        String deviceSerialNumber = Build.SERIAL;
        String androidID = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        Log.d(TAG, "Device fingerprint: " + fingerprint + ", serial: " + deviceSerialNumber + ", AndroidID: " + androidID);
        String oldPhoneID = "";
        // Non-zero when either the fingerprint or the serial is non-empty, e.g. fingerprint "abc"
        // with an empty serial gives "abc/#".
        int size = fingerprint.length() + deviceSerialNumber.length();
        if(size > 0)
        {
            oldPhoneID = fingerprint + "/#" + deviceSerialNumber;
        }
        else if(androidID.length() > 0)
        {
            oldPhoneID = androidID;
        }
        if(oldPhoneID.length() > 0)
        {
            // A name-based UUID always maps the same bytes to the same value, so this ID is stable
            // across calls on one device.
            UUID uuid = UUID.nameUUIDFromBytes(oldPhoneID.getBytes());
            oldPhoneID = uuid.toString();
        }
        else
        {
            // Only here does the old ID differ between calls.
            oldPhoneID = UUID.randomUUID().toString();
        }
        return oldPhoneID;
    }

    private static String obtainPhoneUserName()
    {
        // Uses the user-set device name and falls back to Build.MODEL when that name is null or
        // empty.
        String deviceName = Settings.System.getString(sContext.getContentResolver(), "device_name");
        String result = Build.MODEL;
        if(null != deviceName && deviceName.length() > 0)
        {
            result = deviceName;
        }
        return result;
    }

    private static String obtainFirebaseToken()
    {
        String token = null;
        try
        {
            // On IOException the result stays null, and notifyAppAboutChanges then rejects the
            // call as invalid input.
            token = FirebaseInstanceId.getInstance().getToken("<SENDER_ID>", "FCM");
        }
        catch(IOException e)
        {
            Log.e(TAG, "ERROR: " + e.toString());
        }
        return token;
    }

    private static String obtainNewPhoneID()
    {
        String newPhoneId = UUID.randomUUID().toString();
        Log.d(TAG, "Successfull created randomID: " + newPhoneId);
        return newPhoneId;
    }

    private static void notifyAppAboutChanges(String nameOfUser, String oldId, String newId, String firebaseToken)
    {
        boolean isError = false;
        // A null or empty value in any of the four inputs skips both callbacks, and the API key is
        // not even read.
        if(null == nameOfUser || nameOfUser.isEmpty() || null == oldId || oldId.isEmpty() || null == newId ||
            newId.isEmpty() || null == firebaseToken || firebaseToken.isEmpty())
            isError = true;
        String apiKey = isError ? null : FirebaseApp.getInstance().getOptions().getApiKey();
        if(isError || null == apiKey || apiKey.isEmpty())
        {
            Log.d(TAG, "MyFirebaseInstanceIdService::notifyAppAboutChanges" + " failed. " + (isError ? "Invalid nput." : "Invalid API key."));
        }
        else
        {
            Log.d(TAG, "API key successful created");
            // The phone ID callback is always sent before the keys callback, and both are sent
            // only when all four inputs and the API key are non-empty.
            NotificationCallbacks.forwardPhoneIdChanged (oldId, newId, nameOfUser, 0);
            NotificationCallbacks.forwardNotificationKeysChanged (apiKey, firebaseToken, 0);
        }
    }

    /**
     * For example, with no file it writes the random ID and returns it; the next call reads that
     * ID back and discards its own random one.
     */
    private static String determineActualPhoneID(String newPhoneID)
    {
        String result = "";
        if(null != newPhoneID && !newPhoneID.isEmpty())
        {
            try
            {
                String actualID = readSelmevikFile();
                showToast("determineActualPhoneID: 1 " + (actualID.isEmpty() ? "<empty>" : actualID));
                if (actualID.isEmpty() || sForceNewPhoneID)
                {
                    showToast("determineActualPhoneID: 2" + (sForceNewPhoneID ? " overriding" : ""));
                    if (writeSelmevikFile(newPhoneID))
                    {
                        showToast("determineActualPhoneID: 3");
                        result = newPhoneID;
                    }
                    else
                    {
                        // A failed write falls back to the value read, which is empty on a first
                        // run and so makes the later callbacks get skipped.
                        result = actualID;
                    }
                }
                else
                {
                    result = actualID;
                }
                Log.d(TAG, "Unique identifier for app: " + result);
            }
            catch(Exception e)
            {
                Log.e(TAG, "ERROR: " + e.toString());
                showToast("determineActualPhoneID: " + e.getMessage());
            }
        }
        // Stays empty when newPhoneID is empty or when an exception occurs.
        return result;
    }

    private static String readSelmevikFile()
    {
        String result = "";
        try
        {
            // Same location as writeSelmevikFile, so both refer to one file.
            File file = new File(sContext.getExternalFilesDir(null), sFileName);
            if(file.exists())
            {
                showToast("File exists");
                BufferedReader rd = new BufferedReader(new FileReader(file));
                // Only the first line counts; writeSelmevikFile writes no line break, so this is
                // exactly the stored ID.
                String line = rd.readLine();
                rd.close();
                if(null != line)
                {
                    result = line;
                }
            }
            else
                showToast ("File does not exist");
        }
        catch (Exception e)
        {
            Log.d(TAG, "File not readable");
            showToast("readSelmevikFile: " + e.getMessage());
        }
        return result;
    }


    private static boolean writeSelmevikFile(String phoneID)
    {
        boolean result = false;
        if(null != phoneID && !phoneID.isEmpty())
        {
            showToast("writeSelmevikFile");
            try
            {
                File file = new File(sContext.getExternalFilesDir(null), sFileName);
                // Append is false, so the file is truncated and then holds only the new ID.
                FileOutputStream fos = new FileOutputStream(file, false);
                try
                {
                    fos.write(phoneID.getBytes());
                }
                finally
                {
                    fos.close();
                }
                Log.d(TAG, "Success write file");

                result = true;
            }
            catch (Exception e)
            {
                Log.d(TAG, "Error while write file");
                showToast("writeSelmevikFile: " + e.getMessage());
            }
        }
        return result;
    }

    private static void showToast(String text)
    {
        if(null != sContext && null != text)
        {
            // Toasts are shown through the main looper so this can be called from the background
            // thread; the stack trace is captured here on the calling thread so the toast can name
            // its callers.
            new Handler(Looper.getMainLooper()).post(new ToastRunnable(Thread.currentThread().getStackTrace(), text));
        }
    }
}
