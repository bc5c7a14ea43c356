/*
 * Path and state helpers for upgrade APKs. Each APK sits in the upgrade folder under its URL's
 * last segment, and a file with a ".tmp" suffix marks a partial download. UpgradePresenter uses
 * these helpers to choose dialogs and UpgradeForceDownload uses them to place files.
 */
package com.quarero.carnet.lottery.upgrade;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quarero.carnet.lottery.upgrade.bean.UpgradeInfo;

import java.io.File;

public class UpgradeUtil {

    /**
     * Takes the text after the last "/", e.g. "files/app.apk" gives "app.apk"; a URL with no "/"
     * yields index 0, so the whole URL is used.
     */
    public static String getApkPath(Context context, UpgradeInfo upgradeInfo) {
        return UpgradeConfig.getUpgradeSavePath() + upgradeInfo.downloadUrl.substring
                (upgradeInfo.downloadUrl.lastIndexOf("/") + 1);
    }

    /**
     * Deletes the final file if it exists, otherwise the .tmp; returns true when neither exists.
     */
    public static boolean deleteApk(Context context, UpgradeInfo upgradeInfo) {
        boolean result = true;
        String path = getApkPath(context, upgradeInfo);
        File file = new File(path);
        if (file.exists()) {
            result = file.delete();
        } else {
            File fileTmp = new File(path + ".tmp");
            if (fileTmp.exists()) {
                result = fileTmp.delete();
            }
        }

        return result;
    }

    public static boolean isApkDownloading(Context context, UpgradeInfo upgradeInfo) {
        boolean downloadingTmp = false;
        File fileTmp = new File(getApkPath(context, upgradeInfo) + ".tmp");
        if (fileTmp.exists()) {
            downloadingTmp = true;
        }

        // Both must hold, so a leftover .tmp from an earlier process does not count, because the
        // flag starts false.
        return UpgradeConfig.isDownloading && downloadingTmp;
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network, or one that is not connected, counts as offline.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        } else {
            return true;
        }
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adds 0.5 before truncating to round to the nearest pixel, e.g. 3 dp at density 1.5 gives
        // 4.5 + 0.5 = 5.
        return (int) (dpValue * scale + 0.5f);
    }
}
