package com.selmevik.bell;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Arrays;

/**
 * The Helper class can be used to provide little helper methods and constants that are needed.
 */
public class Helpers {
    private static final String TAG = Helpers.class.getSimpleName();

    /**
     * HIDDEN differs from VISIBLE only by SYSTEM_UI_FLAG_FULLSCREEN. Both keep the layout
     * fullscreen and stable, so content does not move when the bars toggle.
     */
    private final static int HIDDEN = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_FULLSCREEN);

    private final static int VISIBLE = (View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);


    /**
     * Displays the system UI (navigation) bar.
     */
    public static void showSystemGui(final Window pWindow) {
        if (pWindow == null) {
            return;
        }

        // The window must draw system bar backgrounds itself, with translucency off, for
        // setStatusBarColor to take effect.
        pWindow.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        pWindow.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        pWindow.setStatusBarColor(ContextCompat.getColor(pWindow.getContext(), R.color.statusBarColor));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            /*
             * This code allows the display to use the area usually used by
             * the status bar or the navigation bar as well.
             */
            pWindow.getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        /* Show the system UI (menu) bar */
        pWindow.getDecorView().setSystemUiVisibility(VISIBLE);
    }

    /**
     * Hides the system UI (navigation) bar.
     *
     * @param pWindow The associated window, init basically in the onCreate method.
     */
    public static void hideSystemGui(final Window pWindow) {
        if (pWindow == null) {
            return;
        }
        pWindow.getDecorView().setSystemUiVisibility(HIDDEN);
    }

    /**
     * Toggles the system UI (navigation) bar.
     *
     * @param pWindow The associated window, init basically in the onCreate method.
     */
    public static void toggleSystemGui(final Window pWindow) {
        if (pWindow == null) {
            return;
        }
        // This is an exact comparison. Any visibility value other than HIDDEN, including HIDDEN
        // plus extra flags, counts as shown and leads to hiding.
        if (pWindow.getDecorView().getSystemUiVisibility() == HIDDEN) {
            showSystemGui(pWindow);
        } else {
            hideSystemGui(pWindow);
        }
    }

    /**
     * Builds the AudioAttributes used for tones.
     *
     * @return AudioAttributes
     */
    public static AudioAttributes getAudioAttributes() {
        AudioAttributes.Builder attributeBuilder;

        attributeBuilder = new AudioAttributes.Builder();
        attributeBuilder.setUsage(AudioAttributes.USAGE_NOTIFICATION);

        return attributeBuilder.build();
    }

    /**
     * Accesses the dynamic resource content (for e.g. res/mipmap).
     *
     * @param pContext      The associated context, e.g. the owner Android.app.Activity class.
     * @param pResourceName The name of the requested resource.
     * @param pFolderName   The root folder path, e.g. values.
     * @return The resource-id on success.
     */
    public static int getResourceID(final Context pContext, final String pResourceName, final String pFolderName) {
        // getIdentifier returns 0 when no resource of that name and type exists in this package.
        return (pContext.getResources().getIdentifier(pResourceName, pFolderName, pContext.getPackageName()));
    }

    /**
     * Accesses the dynamic string resource content (for e.g. res/string).
     *
     * @param pContext    The associated context, e.g. the owner Android.app.Activity class.
     * @param pResourceId The resource-id of the requested resource.
     * @return string on success.
     */
    public static String getResourceString(final Context pContext, final int pResourceId) {
        return pContext.getResources().getString(pResourceId);
    }

    /**
     * @param pResourceID The resource id of the xml tone file.
     * @return URI of the reference to the ringtone.
     */
    public static Uri getToneUri(final int pResourceID) {
        /* Returns the device default notification tone if no resource id is given. */
        return (pResourceID == 0) ? RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION ) : Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + "com.selmevik.bell" + "/" + pResourceID);
    }

    public static String searchForProperty(String pPropertyName)
    {
        // A null or empty name returns an empty string without touching the file.
        if (pPropertyName == null || pPropertyName.isEmpty()) {
            return new String();
        }

        String internalFilesPath;
        String configFileValue;

        configFileValue = "";

        /* default => /data/user/0/com.selmevik.bell/files/.config/Selmevik/MxBell.conf */
        internalFilesPath = "/data/user/0/com.selmevik.bell/files/.config/Selmevik/MxBell.conf";

        // Any failure while opening or reading ends the search and returns the value found so far,
        // or an empty string.
        BufferedReader bufferedReader = null;
        try {
            File file;
            FileInputStream fis;
            InputStreamReader isr;
            String propertyStringToSearch;
            String lineToCheck;

            file = new File(internalFilesPath);

            if (!file.exists()) {
                return new String();
            }

            fis = new FileInputStream(file);
            isr = new InputStreamReader(fis);
            bufferedReader = new BufferedReader(isr);
            // Appending "=" keeps the name "port" from matching the line "portal=1". The line
            // "port=8080" yields "8080".
            propertyStringToSearch = pPropertyName + "=";

            /* Reading past the end of the file throws, which ends the loop. */
            do {
                lineToCheck = bufferedReader.readLine();

                if (!lineToCheck.isEmpty()) {
                    if (lineToCheck.startsWith(propertyStringToSearch)) {
                        // A later matching line overwrites an earlier one, so the last occurrence
                        // in the file wins.
                        configFileValue = lineToCheck.substring(propertyStringToSearch.length(), lineToCheck.length());
                    }
                }

            } while ((lineToCheck != null) || (configFileValue != null));

        } catch (Throwable pThrowable) {
            /* Intentionally left blank */
        } finally {
            try {
                if (bufferedReader != null)
                    bufferedReader.close();
            } catch (Exception pException) {
                /* Intentionally left blank */
            }
        }

        return configFileValue;
    }

    /**
     * Returns a readable description of the Intent and its extras.
     *
     * @param pIntent The Intent to parse.
     * @return String The parsed output.
     */
    public static String intentToString(Intent pIntent) {
        if (pIntent == null) {
            return("Intent[ null ]");
        }
        // Intent.toString omits extra values, so the extras are printed separately.
        return pIntent.toString() + " " + bundleToString(pIntent.getExtras());
    }

    /**
     * See intentToString for details (should be obvious).
     *
     * @param pBundle The Bundle to parse.
     * @return String The parsed output.
     */
    public static String bundleToString(Bundle pBundle) {
        StringBuilder out = new StringBuilder("Bundle[ ");

        if (pBundle == null) {
            out.append("null");
        } else {
            boolean first = true;
            // Example output: "Bundle[ state = 1, name = h ]". A null bundle prints "Bundle[ null
            // ]".
            for (String key : pBundle.keySet()) {
                if (!first) {
                    out.append(", ");
                }

                out.append(key).append(" = ");

                Object obj = pBundle.get(key);
                // Arrays are expanded element by element, since their default toString shows only
                // type and hash.
                if (obj instanceof int[]) {
                    out.append(Arrays.toString((int[]) obj));
                } else if (obj instanceof byte[]) {
                    out.append(Arrays.toString((byte[]) obj));
                } else if (obj instanceof boolean[]) {
                    out.append(Arrays.toString((boolean[]) obj));
                } else if (obj instanceof short[]) {
                    out.append(Arrays.toString((short[]) obj));
                } else if (obj instanceof long[]) {
                    out.append(Arrays.toString((long[]) obj));
                } else if (obj instanceof float[]) {
                    out.append(Arrays.toString((float[]) obj));
                } else if (obj instanceof double[]) {
                    out.append(Arrays.toString((double[]) obj));
                } else if (obj instanceof String[]) {
                    out.append(Arrays.toString((String[]) obj));
                } else if (obj instanceof CharSequence[]) {
                    out.append(Arrays.toString((CharSequence[]) obj));
                } else if (obj instanceof Parcelable[]) {
                    out.append(Arrays.toString((Parcelable[]) obj));
                } else if (obj instanceof Bundle) {
                    // Nested bundles are printed recursively in the same format.
                    out.append(bundleToString((Bundle) obj));
                } else {
                    out.append(obj);
                }
                first = false;
            }
        }
        out.append(" ]");
        return out.toString();
    }

    /**
     * finds a file by its filename
     *
     * @param pContext The associated context, e.g. the owner Android.app.Activity class.
     * @param pFileName The path to the file.
     */
    public static File findFile(Context pContext, String pFileName) {
        if (pContext == null) {
            return null;
        }

        if (pFileName == null || pFileName.isEmpty()) {
            return null;
        }

        File filesFolder;
        File fileOnDevice;

        // The name is resolved relative to the app's internal files directory. Null is returned
        // for a null context, a null or empty name, or a missing file.
        filesFolder = pContext.getFilesDir();
        fileOnDevice = new File(filesFolder, pFileName);

        if (!fileOnDevice.exists()) {
            return null;
        }

        return fileOnDevice;
    }

    /**
     * finds a file by its filename and returns the URI
     *
     * @param pContext The associated context, e.g. the owner Android.app.Activity class.
     * @param pFileName The path to the file.
     */
    public static Uri findFileUri(Context pContext, String pFileName) {
        if (pContext == null) {
            return null;
        }

        File fileOnDevice = findFile(pContext, pFileName);

        if (fileOnDevice == null) {
            return null;
        }

        Uri uri = null;
        if (fileOnDevice.exists()) {
            Log.d(TAG, "package name " + fileOnDevice.getPath());
            // The authority is the package name followed by the fileprovider string, and it must
            // equal a provider authority declared in the manifest. getUriForFile throws
            // IllegalArgumentException for files outside that provider's configured paths.
            uri = FileProvider.getUriForFile(pContext, pContext.getPackageName() + pContext.getString(R.string.fileprovider), fileOnDevice);
        }
        return uri;
    }

    /**
     * write the data string to the file output stream
     *
     * @param pFileOutputStream the stream to write the data to.
     * @param pData             The contents to write to the stream.
     */
    public static void writeDataToFile(final FileOutputStream pFileOutputStream, final String pData) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(pFileOutputStream);
            BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(pData);
            bufferedWriter.flush();
            // Closing the writer also closes the caller's stream, so the stream cannot be reused
            // after this call. Write failures are only printed.
            bufferedWriter.close();
            outputStreamWriter.close();
        } catch (Exception pException) {
            pException.printStackTrace();
        }
    }

    /**
     * Read from the file input stream
     *
     * @param pFileInputStream to read the data from.
     * @return Read string.
     */
    public static String readFromFileInputStream(final FileInputStream pFileInputStream) {
        StringBuffer stringBuffer = new StringBuffer();
        try {
            if (pFileInputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(pFileInputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                // Each line ends in a line break, so "a\nb" becomes "a\nb\n". A null stream yields
                // an empty string.
                String dataLine = bufferedReader.readLine();
                while (dataLine != null) {
                    stringBuffer.append(dataLine).append('\n');
                    dataLine = bufferedReader.readLine();
                }
            }
        } catch (Exception pException) {
            pException.printStackTrace();
        } catch (Throwable pThrowable) {
            /* Intentionally left blank */
        }
        return stringBuffer.toString();
    }
}
