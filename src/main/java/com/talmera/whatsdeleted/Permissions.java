package com.talmera.whatsdeleted;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Storage permission that the statuses screen reads the status folders with below API 29.
 */
public class Permissions {
    /**
     * MainActivity.onRequestPermissionsResult opens the statuses screen when this code comes back.
     */
    static final int STORAGE_PERMISSION_REQUEST_CODE = 101;

    public static boolean isStoragePermissionAvailable(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission unless it is already granted.
     */
    public static void checkStoragePermissions(Context context, Activity activity) {
        if (!isStoragePermissionAvailable(context)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, STORAGE_PERMISSION_REQUEST_CODE);
        }
    }
}
