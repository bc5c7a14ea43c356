package com.quarero.lib.litepermissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's runtime-permission library, which no registry serves: it checks and
 * requests runtime permissions through the support library, with the members this app calls.
 */
public class LitePermissions {

    public interface PermissionCallbacks {
        void onPermissionCallback(int requestCode, List<String> deniedList, boolean pastDenied);
    }

    /**
     * Checks the permissions; when one is missing, asks for the missing ones with requestCode and
     * answers false. The answer comes to the activity's onRequestPermissionsResult.
     */
    public static boolean hasPermissions(Activity activity, int requestCode, String[] permissions) {
        List<String> missing = missing(activity, permissions);
        if (missing.isEmpty()) {
            return true;
        }
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
        return false;
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        return missing(context, permissions).isEmpty();
    }

    /**
     * Hands the result of a request to the callbacks: the refused permissions, and pastDenied true
     * when any was refused.
     */
    public static void processResult(Activity activity, Fragment fragment, int requestCode,
                                     String[] permissions, int[] grantResults,
                                     PermissionCallbacks callbacks) {
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (i >= grantResults.length || grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied.add(permissions[i]);
            }
        }
        callbacks.onPermissionCallback(requestCode, denied, !denied.isEmpty());
    }

    private static List<String> missing(Context context, String[] permissions) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing;
    }
}
