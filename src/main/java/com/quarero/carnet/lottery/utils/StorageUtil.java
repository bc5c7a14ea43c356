/*
 * Returns the absolute path of the primary external storage directory as a String.
 */
package com.quarero.carnet.lottery.utils;

import android.os.Environment;

public class StorageUtil {

    /**
     * 外部存储根目录
     */
    public static String getStorageRoot() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
