/*
 * Launches system pickers that export or import the app's settings file. Both flows start a
 * chooser through the Context, which must be an Activity, and report back through
 * startActivityForResult with distinct request codes. Export offers either sending the file
 * through ShareCompat or saving it as a new document. Import lets the user pick a file of the
 * custom or binary MIME type.
 */
package com.selmevik.bell;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.core.app.ShareCompat;

public class Share {
    private static final String TAG = Share.class.getSimpleName();

    public Share(Context context) {
        mContext = context;
    }

    /**
     * Returns silently if there is no context or the file cannot be located. Any Context that is
     * not an Activity makes the casts below throw ClassCastException.
     */
    public void shareFile(String filename) {
        if (mContext == null) {
            return;
        }

        Uri fileUri = Helpers.findFileUri(mContext, filename);
        if (fileUri == null) {
            Log.i(TAG, filename + " not found");
            return;
        }

        // The URI is set both as EXTRA_STREAM and as data, along with a read grant, so the
        // receiving app can open the file.
        Intent shareDataIntent = ShareCompat.IntentBuilder.from((Activity) mContext)
                .setStream(fileUri)
                .setType(getResourceString(kCustomMime))
                .getIntent()
                .setAction(Intent.ACTION_SEND)
                .setDataAndType(fileUri, getResourceString(kCustomMime))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Extra intent for the file manager app.
        Intent createFileIntent = new Intent();
        createFileIntent.setAction(Intent.ACTION_CREATE_DOCUMENT);
        createFileIntent.addCategory(Intent.CATEGORY_OPENABLE);
        createFileIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        createFileIntent.setType(getResourceString(kCustomMime));
        // The suggested name for the new document is the same settings file name resource that
        // shareSettings exports.
        createFileIntent.putExtra(Intent.EXTRA_TITLE, getResourceString(R.string.settingsFileCustom2));

        Intent chooserIntent = Intent.createChooser(shareDataIntent, null /* dialog title optional */);
        Intent[] extraIntents = new Intent[] { createFileIntent };
        // Add an intent that takes a different graphical approach
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, extraIntents);
        // Show share/export dialog.
        ((Activity) mContext).startActivityForResult(chooserIntent, Common.sMxBellSettingsWriteToDownloads);
    }

    public void shareSettings() {
        String filename = getResourceString(R.string.settingsFileCustom2);
        // An empty name also covers the case of no context, since getResourceString returns ""
        // then.
        if (filename == null || filename.isEmpty()) {
            return;
        }

        shareFile(filename);
    }

    public void importSettings() {
        if (mContext == null) {
            return;
        }

        // Open/Import all files with our extension.
        Intent getSettingsIntent = new Intent(android.content.Intent.ACTION_GET_CONTENT);
        getSettingsIntent.setType(getResourceString(kCustomMime));
        // EXTRA_MIME_TYPES widens the picker to accept either the binary or the custom type, not
        // just the one set above.
        getSettingsIntent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{
                // Open/Import all binary files.
                getResourceString(kBinaryMime),
                getResourceString(kCustomMime),
        });
        getSettingsIntent.addCategory(Intent.CATEGORY_OPENABLE);
        Intent chooserIntent = Intent.createChooser(getSettingsIntent, null);

        ((Activity) mContext).startActivityForResult(chooserIntent, Common.sMxBellSettingsInAppImport);
    }

    /**
     * Returns "" instead of throwing when there is no context, so callers only need to check for
     * empty.
     */
    private String getResourceString(int id) {
        if (mContext == null) {
            return "";
        }

        return mContext.getResources().getString(id);
    }

    protected Context mContext = null;
    private static final int kCustomMime = R.string.customMimeType;
    private static final int kBinaryMime = R.string.binaryMimeType;
    private static final int kXmlMime = R.string.xmlMimeType;
    private static final int kMime = kCustomMime;
}
