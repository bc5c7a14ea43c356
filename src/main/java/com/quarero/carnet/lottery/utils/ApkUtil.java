/*
 * Wraps three package-manager and activity-manager checks: launching the system installer for a
 * downloaded APK file, testing whether a package name is installed, and testing whether a service
 * class is among the running services. The methods share no state and can be called in any order.
 * Each one uses only the Context the caller passes in.
 */
package com.quarero.carnet.lottery.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.util.List;

/**
 * apk操作相关
 *
 */

public class ApkUtil {
    /**
     * 安装APK
     * @param context
     * @param f 目标文件
     * @return true->安装流程已开始  false->安装失败
     */
    public static boolean install(Context context, File f) {
        // A true result only means the installer activity was launched, not that the installation
        // finished; both failure paths show a toast and return false.
        boolean isSuccess = true;
        // A null, missing, directory or zero-length file is rejected before any intent is built.
        if (f != null && f.exists() && f.isFile() && f.length() != 0) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // On Android 7.0 and later a content URI is used, with the package name as the
                // authority, and the read grant lets the installer open it.
                uri = FileProvider.getUriForFile(context, context.getPackageName(), f);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                uri = Uri.fromFile(f);
            }
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // Required when the passed context is not an activity, since the installer must then
            // start in a new task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            try {
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Log.e("ApkUtil", "ApkInstallUtil.java->install:" + e.getMessage());
                Toast.makeText(context, "安装失败，请尝试手动安装，程序路径：" + f.getAbsolutePath(), Toast.LENGTH_LONG).show();
                isSuccess = false;
            }
        } else {
            //升级包安装失败，提示用户文件已失效
            Toast.makeText(context, "安装失败，目标文件不存在，请稍候再试！", Toast.LENGTH_LONG).show();
            isSuccess = false;
        }
        return isSuccess;
    }

    public static boolean isPkgInstalled(Context context, String pkgName) {
        // A null or empty name returns false without querying the package manager.
        if (pkgName == null || "".equals(pkgName)) {
            return false;
        }
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(pkgName, 0);
            return info != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static boolean isServiceRunning(Context context, String serviceClassName) {
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the first 100 running services are examined, so a match beyond that is reported as
        // not running; the class name must match exactly.
        List<ActivityManager.RunningServiceInfo> serviceRunningList = manager.getRunningServices(100);
        if (serviceRunningList.size() > 0) {
            Log.d("ApkUtil", "serviceRunningList size: " + serviceRunningList.size());
            for (int i = 0; i < serviceRunningList.size(); i++) {
                if (serviceRunningList.get(i).service.getClassName().equals(serviceClassName)) {
                    isRunning = true;
                    break;
                }
            }
        }
        return isRunning;
    }
}
