/*
 * Reads the app's version code from PackageManager and takes the version name from
 * IdentifyManager.
 */
package com.quarero.carnet.lottery.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * 应用版本信息
 */
public class PackageUtil {

    public static int getAppVersionCode(Context context) {
        // Returns 0 if the app's own package cannot be found, after printing the stack trace.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public static String getAppVersionName(Context context) {
        return IdentifyManager.getVersion(context);
    }
}
