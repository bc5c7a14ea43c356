/*
 * Supplies device-identity values: fixed partner, name and producer strings, and a device ID kept
 * in two places, shared preferences and a text file under the Config root folder. getDeviceId
 * reads preferences first, falls back to the file, and only then generates a random UUID. It
 * writes back to whichever store was missing, so each store can restore the other. File writes run
 * on a new background thread, so the file may not yet hold the value when getDeviceId returns.
 */
package com.quarero.carnet.lottery.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.carnet.autolayout.utils.PreferencesUtils;
import com.quarero.carnet.lottery.presenter.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.UUID;

/**
 * 设备相关信息工具类
 *
 */

public class DeviceUtil {
    private static final String TAG = "DeviceUtil";
    //SharedPreferences Key
    private static final String SERIES_NO_KEY = "series_no";


    /**
     * 获取设备序列号存档路径
     */
    private static String getSeriesSaveFilePath() {
        // This file is separate from the dot-prefixed file that IdentifyManager uses, so the two
        // IDs are stored independently.
        return Config.getRootFolder() + "deviceSeriesNo.txt";
    }

    /**
     * 获取合作方编号
     *
     * @param context
     * @return
     */
    public static String getPartnerNo(Context context) {
        return "PO0016";
    }

    /**
     * 设备名称
     *
     * @param context
     * @return
     */
    public static String getDeviceName(Context context) {
        return "车机抢油";
    }

    /**
     * 设备生产商
     *
     * @param context
     * @return
     */
    public static String getProduceName(Context context) {
        // Callers receive null here, not an empty string.
        return null;
    }

    /**
     * 设备ID
     *
     * @param context
     * @return
     */
    public static String getDeviceId(Context context) {
        String seriesNo = PreferencesUtils.getString(context, SERIES_NO_KEY, "");
        Log.d(TAG, "seriesNo = " + seriesNo);
        // Example: if preferences were cleared but the file holds an ID, that ID is copied back
        // into preferences and returned unchanged.
        if (TextUtils.isEmpty(seriesNo)) {
            String sdSeriesNo = readInfoToSD();
            Log.d(TAG, "sdSeriesNo = " + sdSeriesNo);
            if (TextUtils.isEmpty(sdSeriesNo)) {
                seriesNo = UUID.randomUUID().toString();
                PreferencesUtils.putString(context, SERIES_NO_KEY, seriesNo);
                writeInfoToSD(seriesNo);
            } else {
                seriesNo = sdSeriesNo;
                PreferencesUtils.putString(context, SERIES_NO_KEY, seriesNo);
            }
        } else {
            // The file is rewritten on every call, so a deleted file is recreated from the stored
            // preference.
            writeInfoToSD(seriesNo);
        }
        Log.d(TAG, "return  seriesNo = " + seriesNo);
        return seriesNo;
    }

    /**
     * 从SD卡中读取device  seriesNo
     *
     * @return
     */
    private static String readInfoToSD() {
        File file = new File(getSeriesSaveFilePath());
        if (file.exists()) {
            FileInputStream inputStream = null;
            try {
                inputStream = new FileInputStream(file);
                BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                StringBuilder sb = new StringBuilder();
                // Lines are joined without separators, so a value split over several lines comes
                // back as one string.
                while ((line = buff.readLine()) != null) {
                    sb.append(line);
                }
                return sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // A missing file or any read error yields the empty string, which getDeviceId treats as no
        // saved ID.
        return "";
    }

    /**
     * 将设备号写入到SD卡中
     */
    private static void writeInfoToSD(final String seriesNo) {
        //开启独立线程来写，防止主线程阻塞
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File file = new File(getSeriesSaveFilePath());
                    if (!file.exists()) {
                        File parent = new File(file.getParent());
                        parent.mkdirs();
                        // Parent directories are created first so that createNewFile does not fail
                        // on a missing folder; the stream below then overwrites any earlier
                        // contents, and exceptions are only printed.
                        file.createNewFile();
                    }
                    try (FileOutputStream fileOutputStream = new FileOutputStream(file)) {
                        fileOutputStream.write(seriesNo.getBytes());
                        fileOutputStream.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }
}
