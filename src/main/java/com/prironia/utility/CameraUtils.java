package com.prironia.utility;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.support.v4.content.PermissionChecker;

/**
 * Permission helpers for taking photos and videos.
 */
public class CameraUtils {

    /**
     * True when both the camera and the external storage permissions are granted.
     */
    public static boolean checkPermissions(Context context) {
        // Both permissions must be granted. If either is missing the result is false, and the
        // caller cannot tell which one it was.
        return PermissionChecker.checkSelfPermission(context, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED
                && PermissionChecker.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Opens this app's page in the system settings, where denied permissions can be granted.
     */
    public static void openSettings(Context context) {
        // The package: URI points the settings screen at this app.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        // NEW_TASK lets this be started from a context that is not an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
