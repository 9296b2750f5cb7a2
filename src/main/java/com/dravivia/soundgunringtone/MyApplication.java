package com.dravivia.soundgunringtone;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;

/**
 * The application: holds the folder ringtones are downloaded into and the permission checks the
 * screens ask before they write settings, media or contacts.
 */
public class MyApplication extends Application {
    private static final int PERMISSIONS_REQUEST_CODE = 1;
    private static MyApplication instance;
    /**
     * The app's own folder that ringtone files are downloaded into.
     */
    public File cacheDir;

    public static MyApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        cacheDir = getExternalCacheDir();
    }

    public boolean hasContactPermission(Activity activity) {
        return hasPermissions(activity, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    public boolean hasExternalStoragePermission(Activity activity) {
        return hasPermissions(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * When the app may not write system settings, the system screen that grants it is opened.
     */
    public boolean hasSettingsPermission(Activity activity) {
        if (Settings.System.canWrite(activity)) {
            return true;
        }
        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        activity.startActivity(intent);
        return false;
    }

    /**
     * Both checks run, so whatever is missing is asked for at once.
     */
    public boolean hasAllRequiredPermissions(Activity activity) {
        boolean granted = hasPermissions(activity, Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CONTACTS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean settings = hasSettingsPermission(activity);
        return granted && settings;
    }

    private boolean hasPermissions(Activity activity, String... permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(activity, permissions, PERMISSIONS_REQUEST_CODE);
                return false;
            }
        }
        return true;
    }
}
