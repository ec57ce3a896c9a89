/*
 * Turns Firebase Cloud Messaging pushes into local alerts and reports device identity to the app
 * through NotificationCallbacks. For each incoming message it may post a notification, then
 * forwards the data, wakes the screen and vibrates. The notification is posted only when the app
 * is not in the foreground; it goes on the alarm channel when the data has a "sensortype" key and
 * on the ring channel otherwise. notifyIDs builds three values: a hashed hardware ID, a random ID
 * persisted in a file, and a device name. It then forwards them with the FCM token and API key
 * once the token arrives asynchronously. Most static helpers dereference the shared sContext, so
 * setContext or notifyIDs must run before registerChannels, updateChannelSound or any notification
 * is built.
 */
package com.selmevik.bell;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BiFunction;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
  private static final String TAG = "MxFirebaseMsgService";
  /**
   * Static and non-final, false by default; when true, determineActualPhoneID overwrites the
   * stored ID with a fresh random one on every notifyIDs call instead of reusing it.
   */
  private static boolean sForceNewPhoneID = false; //Set true to create new phone-id per installed app
  /**
   * Stored under the app's external files directory; only its first line is ever read back.
   */
  private static final String sFileName = "SELMEVIK_PushIDs.txt";
  private static final int notIconID = R.drawable.not_icon;
  private static final int notIconColorID = R.color.not_icon_color;
  /**
   * Both channel IDs stay null until registerChannels runs on API 26+, and updateChannelSound
   * replaces them with versioned IDs such as "x@1"; buildNotification reads them to pick a
   * channel.
   */
  private static String sAlarmChannelID = null;
  private static String sRingChannelID = null;
  private static final long vibrationInMilliseconds = 1000;
  /**
   * Applied both to the channels and to the pre-O builder, so the pattern is the same on every API
   * level.
   */
  private static final long[] vibrationPattern = {100, 200, 300, 400, 500, 400, 300, 200, 400};
  /**
   * Package-visible so StackToastRunnable can use it for toasts.
   */
  static Context sContext = null;
  private static NotificationManager sManager = null;

  public MyFirebaseMessagingService()
  {
    Log.d(TAG, "################ MyFirebaseMessagingService initiated.");
  }

  @Override
  public void onMessageReceived(RemoteMessage remoteMessage)
  {
    // Messages lacking either a notification payload or data pairs are dropped entirely: no
    // callback, no wake-up, no vibration.
    if (remoteMessage.getNotification() == null)
      return;
    if (remoteMessage.getData().size() == 0)
      return;
    JSONObject jsonMessage = new JSONObject(remoteMessage.getData());
    // Only the key's presence counts, not its value.
    boolean isAlarmMessage = jsonMessage.has("sensortype");

    // In the foreground no system notification is posted; the callback below still delivers the
    // data.
    if (isAppInBackground())
    {
      String notificationTitle = remoteMessage.getNotification().getTitle();
      String notificationContent = remoteMessage.getNotification().getBody();
      String notificationSound = remoteMessage.getNotification().getSound();
      Intent intent = new Intent(".MxActivity");
      intent.addFlags(
          Intent.FLAG_ACTIVITY_SINGLE_TOP |
              Intent.FLAG_ACTIVITY_CLEAR_TOP);
      sendNotification(notificationTitle, notificationContent, notificationSound, isAlarmMessage, intent);
    }
    // Runs whether or not a notification was posted, with the same JSON built from the data map.
    NotificationCallbacks.forwardJsonReceived(jsonMessage, 0);
    wakeUpScreen();
    vibrate();
  }

  public static void registerChannels()
  {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      // The property wins only when it is non-empty and differs from the resource. For example, an
      // empty property or one equal to the resource gives the resource string, and any other value
      // gives the property.
      BiFunction<String, Integer, String> propertyOrResource = (String s, Integer i) ->
      {
        String propertyValue = Helpers.searchForProperty(s);
        String resourceValue = sContext.getString(i);
        boolean isEqual = propertyValue.equals(resourceValue);
        if (propertyValue.isEmpty() || isEqual)
        {
          return resourceValue;
        }
        return propertyValue;
      };
      sRingChannelID = propertyOrResource.apply("ringChannel", R.string.channelIDRing);
      sAlarmChannelID = propertyOrResource.apply("alarmChannel", R.string.channelIDAlarm);

      // The type becomes the property key for a per-channel sound override; if both IDs were
      // equal, the ring match is taken first.
      class ChannelSettings
      {
        public ChannelSettings(String cid, int titleRes, int descriptionRes, int defaultSoundRes)
        {
          id = cid;
          name = titleRes;
          description = descriptionRes;
          sound = defaultSoundRes;
          if (cid.equals(sRingChannelID))
            type = "ring";
          else if (cid.equals(sAlarmChannelID))
            type = "alarm";
        }

        public String id = null;
        public int name = 0;
        public int description = 0;
        public int sound = 0;
        public String type = "";
      }
      List<ChannelSettings> channelSettings = new ArrayList<>();
      channelSettings.add(new ChannelSettings(sRingChannelID, R.string.channelNameRing, R.string.channelDescriptionRing, R.string.channelDefaultSoundRing));
      channelSettings.add(new ChannelSettings(sAlarmChannelID, R.string.channelNameAlarm, R.string.channelDescriptionAlarm, R.string.channelDefaultSoundAlarm));
      // Runs once for ring and once for alarm, so an existing channel with the same ID is
      // reconfigured rather than duplicated.
      for (int i = 0; i < channelSettings.size(); ++i)
      {
        ChannelSettings cs = channelSettings.get(i);
        String channelID = cs.id;
        String channelName = sContext.getString(cs.name);
        String channelDescription = sContext.getString(cs.description);
        String channelDefaultSound = Helpers.searchForProperty(cs.type);  //Try first to search sound from settings
        if (channelDefaultSound.isEmpty())  //If empty try to get it from resources
        {
          if (cs.sound == 0)  //Is not set in resources
            channelDefaultSound = "";
          else
            channelDefaultSound = sContext.getString(cs.sound);
        }
        //Note: This method creates or modify existing channel!
        createChannel(channelID, channelName, channelDescription, channelDefaultSound);
      }
    }
  }

  /**
   * Deletes the channel and recreates it under a new versioned ID, because an existing channel's
   * sound cannot be changed. Matching is by prefix, so "ring" finds "ring@2" and yields "ring@3".
   * It returns null on empty input or when no channel matches, and an empty string when an
   * exception is thrown.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  public static String updateChannelSound(String channelID, String newSound)
  {
    Log.d(TAG, "updateChannelSound");
    try
    {
      if (channelID == null || channelID.isEmpty())
      {
        Log.d(TAG, "channelID is null or empty. Return default-constructed string");
        return null;
      }
      if (newSound == null || newSound.isEmpty())
      {
        Log.d(TAG, "newSound is null or empty. Return default-constructed string");
        return null;
      }
      String channelToUpdateID = findChannelWithBeginning(channelID);
      if (channelToUpdateID == null)//Channel not found
      {
        Log.d(TAG, "searched channel is null. Return default-constructed string");
        return null;
      }
      //Get values from existing channel
      NotificationChannel notificationChannel = manager().getNotificationChannel(channelToUpdateID);
      if (notificationChannel == null)
      {
        Log.d(TAG, "channel returned from manager  is null. Return default-constructed string");
        return null;
      }
      // Name and description are copied before the delete, because the recreated channel needs
      // them.
      String channelName = notificationChannel.getName().toString();
      String channelDescription = notificationChannel.getDescription();
      //Delete old channel
      manager().deleteNotificationChannel(channelToUpdateID);

      //Create new channel
      String newChannelID = createNewChannelID(channelToUpdateID);
      //Check
      if (newChannelID == null)
      {
        Log.d(TAG, "new channel is null. Return default-constructed string");
        return null;
      }
      // Updating the static IDs makes later notifications use the new channel; the ring ID is
      // checked first.
      if (sRingChannelID.startsWith(channelID))
        sRingChannelID = newChannelID;
      else if (sAlarmChannelID.startsWith(channelID))
        sAlarmChannelID = newChannelID;
      createChannel(newChannelID, channelName, channelDescription, newSound);
      return newChannelID;
    }
    catch (Exception e)
    {
      Log.i(TAG, "exception: " + e.getMessage());
      // An empty string here, unlike the null returns above, marks that an exception occurred.
      return new String();
    }
  }

  public void requestIDs(Context context)
  {
    Log.d(TAG, "This is working MyFirebaseMessagingService: " + context);
    notifyIDs(context);
  }

  /**
   * Stores the context first because every helper below depends on it. The old ID is deterministic
   * and the random ID is replaced by the stored one when present. The token step finishes
   * asynchronously, so the callbacks fire later.
   */
  public static void notifyIDs(Context context)
  {
    sContext = context;
    showToast("notifyIDs");
    Log.d(TAG, "MyFirebaseMessagingService::notifyIDs is called");
    String deviceOldID = obtainOldPhoneID();
    String deviceRandomID = obtainNewPhoneID();

    deviceRandomID = determineActualPhoneID(deviceRandomID);
    String deviceName = obtainPhoneUserName();
    getFirebaseFCMToken(deviceName, deviceOldID, deviceRandomID);
  }

  /**
   * Hashes fingerprint plus serial into a name-based UUID, so the same inputs always give the same
   * ID. It uses ANDROID_ID only when both are empty, and a random UUID only when that is empty
   * too.
   */
  @SuppressLint("HardwareIds")
  private static String obtainOldPhoneID()
  {
    String deviceID = "";
    String buildFingerPrint = Build.FINGERPRINT;
    String serialStr = Build.SERIAL;
    String androidID = Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    Log.d(TAG, "Device fingerprint: " + buildFingerPrint + ", serial: " + serialStr + ", AndroidID: " + androidID);
    if (buildFingerPrint.length() + serialStr.length() > 0)
    {
      deviceID = buildFingerPrint + "/#" + serialStr;
    }
    else
    { //Fall back to the Android ID
      if (androidID.length() > 0)
        deviceID = androidID;
    }
    if (deviceID.length() > 0)
    {
      deviceID = UUID.nameUUIDFromBytes(deviceID.getBytes()).toString();
    }
    else
      deviceID = UUID.randomUUID().toString();
    return deviceID;
  }

  private static String obtainNewPhoneID()
  {
    String deviceRandomID = UUID.randomUUID().toString();
    Log.d(TAG, "Successfull created randomID: " + deviceRandomID);
    return deviceRandomID;
  }

  /**
   * Uses the "device_name" system setting and falls back to Build.MODEL when that is null or
   * empty.
   */
  private static String obtainPhoneUserName()
  {
    String deviceName;
    deviceName = Settings.System.getString(sContext.getContentResolver(), "device_name");
    String model = Build.MODEL;
    if (deviceName == null || deviceName.length() <= 0)
    {
      deviceName = model;
    }
    return deviceName;
  }

  /**
   * Returns only the first line of the file, or "" when the file is absent or reading throws.
   */
  private static String readSelmevikFile()
  {
    String returnValue = "";
    try
    {
      File file = new File(sContext.getExternalFilesDir(null), sFileName);
      if (file.exists())
      {
        showToast("File exists");
        BufferedReader br = new BufferedReader(new FileReader(file));
        returnValue = br.readLine();
        br.close();
      }
      else
      {
        showToast("File does not exist");
      }
    }
    catch (Exception e)
    {
      Log.d(TAG, "File not readable");
      showToast("readSelmevikFile: " + e.getMessage());
    }
    return returnValue;
  }

  /**
   * Overwrites rather than appends, and refuses null or empty content; returns true only after the
   * bytes were written and the stream closed.
   */
  private static boolean writeSelmevikFile(String fileContent)
  {
    boolean returnValue = false;
    if (fileContent != null && !fileContent.isEmpty())
    {
      showToast("writeSelmevikFile");
      try
      {
        File file = new File(sContext.getExternalFilesDir(null), sFileName);
        FileOutputStream fos = new FileOutputStream(file, false);
        try
        {
          fos.write(fileContent.getBytes());
        }
        finally
        {
          fos.close();
        }
        Log.d(TAG, "Success write file");
        returnValue = true;
      }
      catch (Exception e)
      {
        Log.d(TAG, "Error while write file");
        showToast("writeSelmevikFile: " + e.getMessage());
      }
    }
    return returnValue;
  }

  /**
   * On first use it stores the new random ID and returns it; later calls return the stored ID, so
   * the value stays stable until the file is removed. If the write fails, it returns what was
   * read, which is "" on a first run. An exception also yields "".
   */
  private static String determineActualPhoneID(String newPhoneID)
  {
    String defaultString = "";
    if (newPhoneID == null || newPhoneID.isEmpty())
    {
      return defaultString;
    }
    try
    {
      String oldPhoneID = readSelmevikFile();
      showToast("determineActualPhoneID: 1 " + (oldPhoneID.isEmpty() ? "<empty>" : oldPhoneID));
      if (oldPhoneID.isEmpty() || sForceNewPhoneID)
      {
        showToast("determineActualPhoneID: 2" + (sForceNewPhoneID ? " overriding" : ""));
        boolean result = writeSelmevikFile(newPhoneID);
        if (result)
        {
          showToast("determineActualPhoneID: 3");
        }
        else
        {
          newPhoneID = oldPhoneID;
        }
      }
      else
      {
        newPhoneID = oldPhoneID;
      }
      Log.d(TAG, "Unique identifier for app: " + newPhoneID);
      defaultString = newPhoneID;
    }
    catch (Exception e)
    {
      Log.e(TAG, "ERROR: " + e.toString());
      showToast("determineActualPhoneID: " + e.getMessage());
    }
    return defaultString;
  }

  /**
   * Forwards nothing unless all four inputs and the API key are non-empty; the phone-ID callback
   * is sent before the keys callback.
   */
  private static void notifyAppAboutChanges(String deviceName, String deviceID, String deviceRandomID, String firebaseToken)
  {
    if (deviceName == null || deviceName.isEmpty())
    {
      Log.d(TAG, "MyFirebaseMessagingService::notifyAppAboutChanges failed. Invalid nput.");
      return;
    }
    if (deviceID == null || deviceID.isEmpty())
    {
      Log.d(TAG, "MyFirebaseMessagingService::notifyAppAboutChanges failed. Invalid nput.");
      return;
    }
    if (deviceRandomID == null || deviceRandomID.isEmpty())
    {
      Log.d(TAG, "MyFirebaseMessagingService::notifyAppAboutChanges failed. Invalid nput.");
      return;
    }
    if (firebaseToken == null || firebaseToken.isEmpty())
    {
      Log.d(TAG, "MyFirebaseMessagingService::notifyAppAboutChanges failed. Invalid nput.");
      return;
    }
    // Read from the default FirebaseApp's options, not from the message.
    String apiKey = FirebaseApp.getInstance().getOptions().getApiKey();
    if (apiKey == null || apiKey.isEmpty())
    {
      Log.d(TAG, "MyFirebaseMessagingService::notifyAppAboutChanges failed. Invalid API key.");
      return;
    }
    Log.d(TAG, "API key successful created");
    NotificationCallbacks.forwardPhoneIdChanged(deviceID, deviceRandomID, deviceName, 0);
    NotificationCallbacks.forwardNotificationKeysChanged(apiKey, firebaseToken, 0);
  }

  /**
   * With request code 0 and FLAG_UPDATE_CURRENT, each call reuses one PendingIntent and refreshes
   * its extras.
   */
  private void sendNotification(String title, String content, String sound, boolean isAlarm, Intent intent)
  {
    PendingIntent pendingIntent = PendingIntent.getActivity(sContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    buildNotification(title, content, sound, isAlarm, pendingIntent);
  }

  /**
   * Asynchronous; the listener only logs the outcome, and nothing is forwarded to the app.
   */
  public void deleteFirebaseInstallation()
  {
    FirebaseInstallations.getInstance().delete().addOnCompleteListener(new OnCompleteListener<Void>()
    {
      @Override
      public void onComplete(@NonNull Task<Void> task)
      {
        if (task.isSuccessful())
        {
          Log.d("Installations", "Installation deleted");
        }
        else
        {
          Log.e("Installations", "Unable to delete Installation");
        }
      }
    });
  }

  /**
   * The token arrives later in the listener; on failure it only logs a warning, so no callbacks
   * are sent.
   */
  private static void getFirebaseFCMToken(String deviceName, String deviceID, String deviceRandomID)
  {
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>()
    {
      @Override
      public void onComplete(@NonNull Task<String> task)
      {
        if (!task.isSuccessful())
        {
          Log.w(TAG, "Fetching FCM registration token failed", task.getException());
          return;
        }
        String token = task.getResult();
        MyFirebaseMessagingService.notifyAppAboutChanges(deviceName, deviceID, deviceRandomID, token);
        Log.d(TAG, "FCM registration token received");
        showToast(token);
      }
    });
  }

  /**
   * Toasts must be shown on the main thread, so this posts there; the stack trace is captured on
   * the calling thread so the runnable can name its frames.
   */
  private static void showToast(String text)
  {
    if (sContext == null || text == null)
      return;
    new Handler(Looper.getMainLooper()).post(new StackToastRunnable(Thread.currentThread().getStackTrace(), text));
  }

  /**
   * On API 26+ the chosen channel controls behaviour and its sound is copied onto the builder.
   * Below that, the message's sound name is mapped to a raw resource and priority is set high.
   * Notification ID 0 means each new notification replaces the previous one.
   */
  private void buildNotification(String title, String content, String sound, boolean isAlarm, PendingIntent intent)
  {
    NotificationCompat.Builder builder = null;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      String channelID = isAlarm ? sAlarmChannelID : sRingChannelID;
      NotificationChannel notificationChannel = manager().getNotificationChannel(channelID);
      builder = new NotificationCompat.Builder(sContext, channelID);
      builder.setSound(notificationChannel.getSound())
          .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
          .setLargeIcon(BitmapFactory.decodeResource(sContext.getResources(), notIconID));
    }
    else
    {
      builder = new NotificationCompat.Builder(sContext);
      builder.setSound(getToneUri(sound))
          .setPriority(Notification.PRIORITY_HIGH);
    }
    builder.setAutoCancel(true)
        .setColor(ContextCompat.getColor(sContext, notIconColorID))
        .setColorized(true)
        .setContentIntent(intent)
        .setContentText(content)
        .setContentTitle(title)
        .setDefaults(Notification.DEFAULT_LIGHTS)
        .setSmallIcon(notIconID)
        .setVibrate(vibrationPattern);
    manager().notify(0, builder.build());
  }

  /**
   * Acts only when the screen is not interactive. It acquires a bright wake lock that turns the
   * screen on, then releases it after 10 × 1000 = 10000 ms via the main looper. The isHeld guard
   * avoids releasing a lock that is no longer held.
   */
  private void wakeUpScreen()
  {
    Log.d(TAG, "MyFirebaseMessagingService::wakeUpScreen");
    PowerManager powerManager = (PowerManager) getService(Context.POWER_SERVICE);
    boolean isAwake = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();
    if (!isAwake)
    {
      final PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "MyLock");
      wakeLock.acquire();
      new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
      {
        @Override
        public void run()
        {
          if (wakeLock.isHeld())
            wakeLock.release();
        }
      }, 10 * 1000);
    }
  }

  /**
   * A single 1000 ms pulse at default amplitude, separate from the notification's own pattern.
   */
  private void vibrate()
  {
    Log.d(TAG, "MyFirebaseMessagingService::vibrate");
    final Vibrator vibrator = (Vibrator) getService(Context.VIBRATOR_SERVICE);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
    {
      vibrator.vibrate(VibrationEffect.createOneShot(vibrationInMilliseconds, VibrationEffect.DEFAULT_AMPLITUDE), Helpers.getAudioAttributes());
    }
    else
    {
      vibrator.vibrate(vibrationInMilliseconds);
    }
  }

  /**
   * Stays true unless some process with foreground importance lists this package; several matches
   * give the same false.
   */
  private boolean isAppInBackground()
  {
    Log.d(TAG, "MyFirebaseMessagingService::isAppInBackground");
    ActivityManager am = (ActivityManager) getService(Context.ACTIVITY_SERVICE);
    boolean inBackground = true;
    for (ActivityManager.RunningAppProcessInfo appProcess : am.getRunningAppProcesses())
    {
      if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
      {
        for (String activeProcess : appProcess.pkgList)
        {
          if (activeProcess.equals(sContext.getPackageName()))
          {
            inBackground = false;
          }
        }
      }
    }
    return inBackground;
  }

  /**
   * Strips only the last extension: "bell.mp3" gives "bell" and "a.b.wav" gives "a.b". Null or
   * empty input passes resource ID 0 to Helpers.getToneUri.
   */
  private static Uri getToneUri(String resourceName)
  {
    int resourceID = 0;
    if (resourceName != null && resourceName.length() != 0)
    {
      int dotPos = resourceName.lastIndexOf(".");
      String name = dotPos < 0 ? resourceName : resourceName.substring(0, dotPos);
      resourceID = Helpers.getResourceID(sContext, name, "raw");
    }
    return Helpers.getToneUri(resourceID);
  }

  /**
   * Returns null when no context is set; callers cast the result and use it directly.
   */
  private static Object getService(String name)
  {
    if (sContext == null)
    {
      return null;
    }
    return sContext.getSystemService(name);
  }

  public static void setContext(Context sContext)
  {
    MyFirebaseMessagingService.sContext = sContext;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private static void createChannel(String channelID, String channelName, String channelDescription, String channelDefaultSound)
  {
    NotificationChannel channel = new NotificationChannel(channelID, channelName, NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(channelDescription);
    channel.setSound(getToneUri(channelDefaultSound), Helpers.getAudioAttributes());
    channel.enableLights(true);
    channel.setLightColor(ContextCompat.getColor(sContext, R.color.selmevikBlue));
    channel.setVibrationPattern(vibrationPattern);
    channel.enableVibration(true);
    manager().createNotificationChannel(channel);
  }

  /**
   * Caches the manager lazily; when the context is missing it stays null and the next call tries
   * again.
   */
  private static NotificationManager manager()
  {
    if (sManager == null)
      sManager = (NotificationManager) getService(Context.NOTIFICATION_SERVICE);
    return sManager;
  }

  /**
   * Returns the first channel, in the manager's order, whose ID starts with the prefix, or null
   * when none matches.
   */
  @RequiresApi(api = Build.VERSION_CODES.O)
  private static String findChannelWithBeginning(String channelID)
  {
    String searchedChannelID = null;
    List<NotificationChannel> channelsList = manager().getNotificationChannels();
    for (int i = 0; i < channelsList.size() && searchedChannelID == null; ++i)
    {
      NotificationChannel channel = channelsList.get(i);
      if (channel == null)
        continue;
      String id = channel.getId();
      if (id.startsWith(channelID))
      {
        searchedChannelID = id;
      }
    }
    if (searchedChannelID == null || searchedChannelID.isEmpty())
      searchedChannelID = null;
    return searchedChannelID;
  }

  @RequiresApi(api = Build.VERSION_CODES.O)
  private static String createNewChannelID(String oldChannelID)
  {
    /*Output description
     * name@version
     * name is the basic Channel Name ==> "@" is a delimiter symbol
     * version - counter incremented on every update, starting at 1
     * */
    if (oldChannelID == null || oldChannelID.isEmpty())
      return null;
    String[] splittedValues = oldChannelID.split("@");
    // For example, "ring" splits to one part and becomes "ring@1", and "ring@1" becomes "ring@2".
    // With "a@b@3", the last part gives version 4 and the first part gives "a@4". A non-numeric
    // suffix throws from parseInt to the caller.
    int version = 1 + (splittedValues.length > 1 ? Integer.parseInt(splittedValues[splittedValues.length - 1]) : 0);
    String defaultName = splittedValues[0];

    return new StringBuilder().append(defaultName).append("@").append(version).toString();
  }
}
