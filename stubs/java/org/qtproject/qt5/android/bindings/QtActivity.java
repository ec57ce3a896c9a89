package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Stand-in for Qt for Android's QtActivity, which no registry serves. Like Qt's loader, onCreate
 * loads the app's native library named by the activity's "android.app.lib_name" meta-data; nothing
 * more.
 */
public class QtActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            Bundle metaData = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA).metaData;
            System.loadLibrary(metaData.getString("android.app.lib_name"));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
