/*
 * Error logging that writes to Logcat only while the public debug flag, off by default, is set.
 */
package com.quarero.carnet.autolayout.utils;

import android.util.Log;

public class L {
    private static final String TAG = "xxx";
    public static boolean debug = false;

    public static void e(String msg) {
        if (debug)
            Log.e(TAG, msg);
    }
}
