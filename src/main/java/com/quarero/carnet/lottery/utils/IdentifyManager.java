/*
 * Builds the identification strings the app reports about itself and its device. A vendor code
 * from BuildConfig selects the QR drawable and the solution-provider and manufacturer codes.
 * getIdentifyCode concatenates those codes with fixed segments and the digits of the app version
 * name. Two device serial numbers are offered: getDeviceSeriesNo caches an MD5 of build properties
 * plus ANDROID_ID in preferences, while getDeviceSeriesNoNew keeps a random UUID mirrored between
 * preferences and a hidden file that is written on a background thread.
 */
package com.quarero.carnet.lottery.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.quarero.carnet.autolayout.utils.PreferencesUtils;
import com.quarero.carnet.lottery.BuildConfig;
import com.quarero.carnet.lottery.R;
import com.quarero.carnet.lottery.presenter.Config;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentifyManager {

    private static final String TAG = "IdentifyManager";
    //序列号存档KEY
    private static String seriesNoNew = "seriesNoNew";

    //开发测试
    public final static String CODE_NOWADA = "4001";
    /**
     * Vendor codes compared against getVendorCode by the lookup methods below; any other code
     * falls through to their defaults.
     */
    public final static String CODE_YSJ_NOWADA = "4002";
    public final static String CODE_YSJ_TS = "4003";
    public final static String CODE_ZX = "4005";
    public final static String CODE_YSJ_YZYL = "4006";
    public final static String CODE_DFCX_DW = "4008";

    /**
     * 各供应商合作车厂二维码
     *
     * @return
     */
    public static int getQrResId() {
        int resId;
        // Only vendor code 4008 gets its own QR image; every other code, including unknown ones,
        // uses the product QR.
        if (CODE_DFCX_DW.equals(getVendorCode())) {
            resId = R.drawable.qr_dfcx;
        } else {
            resId = R.drawable.qr_product;
        }
        return resId;
    }

    /**
     * 获取设备序列号存档路径
     */
    private static String getSeriesSaveFilePath() {
        // The leading dot makes the file hidden and keeps it apart from DeviceUtil's
        // deviceSeriesNo.txt.
        return Config.getRootFolder() + ".deviceSeriesNo.txt";
    }

    /**
     * 获取厂商代码
     *
     * @return
     */
    public static String getVendorCode() {
        // BuildConfig's vendor code is 4008 (CODE_DFCX_DW), so the lookups always take that
        // branch: QR drawable qr_dfcx, provider Q006 and manufacturer M000.
        return BuildConfig.VENDOR_CODE;
    }

    /**
     * 获取方案提供编号
     *
     * @return
     */
    public static String getSolutionProvider() {
        String code = getVendorCode();
        // Codes are tested in order; 4001 and 4002 share Q001, and a code that matches none, for
        // example 4007, gives Q000.
        return CODE_NOWADA.equals(code) ? "Q001" :
                CODE_YSJ_NOWADA.equals(code) ? "Q001" :
                        CODE_YSJ_TS.equals(code) ? "Q002" :
                                CODE_ZX.equals(code) ? "Q003" :
                                        CODE_YSJ_YZYL.equals(code) ? "Q004" :
                                                CODE_DFCX_DW.equals(code) ? "Q006" : "Q000";
    }

    /**
     * 获取平台提供商 编号
     *
     * @return
     */
    public static String getManufacturer() {
        String code = getVendorCode();
        // Only 4002, 4003 and 4006 map to M051; every other code, known or not, gives M000.
        return CODE_NOWADA.equals(code) ? "M000" : //开发测试
                CODE_YSJ_NOWADA.equals(code) ? "M051" :
                        CODE_YSJ_TS.equals(code) ? "M051" :
                                CODE_ZX.equals(code) ? "M000" :
                                        CODE_YSJ_YZYL.equals(code) ? "M051" :
                                                CODE_DFCX_DW.equals(code) ? "M000" :

                                                        "M000"; //未知厂商
    }

    /**
     * 获取主控芯片 4码
     *
     * @return
     */
    public static String getIcChip() {
        //android设备
        return "QQDD";
    }

    /**
     * 获取验证代码
     *
     * @param context
     * @return
     */
    public static String getIdentifyCode(Context context) {
        // The segment order is fixed: for vendor 4005 and version name 1.2.3 the result is
        // VVA00QQDDQ00300M000123. If getVersionInfo fails it returns null, and string
        // concatenation then appends the text null.
        String iCode = getSoftwareType() +
                getProductType() +
                getSystemType() +
                getIcChip() +
                getSolutionProvider() +
                getProviderPlatform() +
                getManufacturer() +
                getVersionInfo(context);
        return iCode;
    }

    /**
     * 获取终端软件种类编号
     *
     * @return
     */
    private static String getSoftwareType() {
        return "V";
    }

    /**
     * 获取终端产品型号编号
     *
     * @return
     */
    private static String getProductType() {
        return "V";
    }

    /**
     * 获取系统型号编号
     *
     * @return
     */
    private static String getSystemType() {
        return "A00";
    }

    /**
     * 获取开发平台提供商 编号
     *
     * @return
     */
    private static String getProviderPlatform() {
        return "00";//默认给00
    }

    /**
     * 获取版本信息
     *
     * @param context
     * @return
     */
    private static String getVersionInfo(Context context) {
        String versionInfo = null;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Dots are stripped, so 1.2.3 becomes 123.
            versionInfo = packageInfo.versionName.replace(".", "");
            int length = versionInfo.length();
            // Results of ten or more characters are cut to nine: 1.2.3.45678901 gives 12345678901
            // and then 123456789, while exactly nine characters are kept as they are.
            if (length >= 10) {
                versionInfo = versionInfo.substring(0, 9);
            }
        } catch (Exception e) {
            // Any failure, including a null versionName, leaves the result null.
            e.printStackTrace();
        }
        return versionInfo;
    }


    /**
     * 获取版本号名称
     *
     * @return
     */
    public static String getVersion(Context context) {
        String version = "";
        PackageManager manager = context.getPackageManager();
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, the empty string is returned.
            e.printStackTrace();
        }
        return version;
    }

    /**
     * 获取设备ID
     *
     * @param context
     * @return
     */
    public static String getDeviceID(Context context) {
        return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * 获取设备序列号
     *
     * @param context
     * @return
     */
    public static String getDeviceSeriesNo(Context context) {
        String seriesNo = PreferencesUtils.getString(context, "seriesNo", "");

        // The serial is computed once and then served from preferences, so later changes to build
        // properties or ANDROID_ID do not change it.
        if (TextUtils.isEmpty(seriesNo)) {
            JSONObject deviceJson = new JSONObject();
            try {
                deviceJson.put("product", Build.PRODUCT);
                deviceJson.put("model", Build.MODEL);
                deviceJson.put("serial", Build.SERIAL);
                deviceJson.put("brand", Build.BRAND);
                deviceJson.put("id", Build.ID);
                deviceJson.put("manufacturer", Build.MANUFACTURER);
                String deviceId = getDeviceID(context);
                deviceJson.put("device_id", deviceId);
                // The JSON text of these fields is hashed, giving 32 lowercase hex characters.
                seriesNo = md5(deviceJson.toString());
                PreferencesUtils.putString(context, "seriesNo", seriesNo);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return seriesNo;
    }

    public static String getDeviceSeriesNoNew(Context context) {
        String seriesNo = PreferencesUtils.getString(context, seriesNoNew, "");
        // Same fallback order as DeviceUtil.getDeviceId: preferences, then the hidden file, then a
        // new UUID, with the missing store written back.
        File file = new File(getSeriesSaveFilePath());
        Log.d(TAG, "seriesNo = " + seriesNo);
        if (TextUtils.isEmpty(seriesNo)) {
            String sdSeriesNo = readInfoFromSDFile(file);
            Log.d(TAG, "sdSeriesNo = " + sdSeriesNo);
            if (TextUtils.isEmpty(sdSeriesNo)) {
                seriesNo = UUID.randomUUID().toString();
                PreferencesUtils.putString(context, seriesNoNew, seriesNo);
                writeInfoToSDFile(seriesNo, file);
            } else {
                seriesNo = sdSeriesNo;
                PreferencesUtils.putString(context, seriesNoNew, seriesNo);
            }
        } else {
            // The file is rewritten on every call that finds a stored value, which recreates it if
            // it was deleted.
            writeInfoToSDFile(seriesNo, file);
        }
        Log.d(TAG, "return  seriesNo = " + seriesNo);
        return seriesNo;
    }

    /**
     * 从文件中读取序列号
     *
     * @param file
     */
    public static String readInfoFromSDFile(File file) {
        String result = "";
        FileInputStream inputStream = null;
        try {
            // A missing file returns the empty string, which getDeviceSeriesNoNew treats as no
            // saved serial; lines read below are joined without separators.
            if (!file.exists()) {
                return result;
            }
            inputStream = new FileInputStream(file);
            BufferedReader buff = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder sb = new StringBuilder();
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
        return "";
    }

    public static void writeInfoToSDFile(final String seriesNo, final File file) {
        //开启独立线程来写，防止主线程阻塞
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                try {
                    // Parent folders are created first so that a missing directory does not make
                    // createNewFile fail; the stream then overwrites any earlier contents.
                    if (!file.exists()) {
                        File parent = new File(file.getParent());
                        parent.mkdirs();
                        file.createNewFile();
                    }
                    outputStream = new FileOutputStream(file);
                    outputStream.write(seriesNo.getBytes());
                    outputStream.flush();
                } catch (Exception e) {
                    // Errors are only printed; the caller has already returned and is not told of
                    // them.
                    e.printStackTrace();
                } finally {
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    private static String md5(String string) {
        String returnStr;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = string.getBytes("UTF-8");
            byte[] hash = digest.digest(bytes);
            StringBuilder hex = new StringBuilder(2 * hash.length);
            int length = hash.length;
            for (int index = 0; index < length; index++) {
                int b = hash[index];
                // b & 0xFF turns the signed byte into 0 to 255, so -1 becomes 255 and prints ff.
                // Values below 16 get a leading zero, so 10 prints 0a rather than a, which keeps
                // every byte at two characters.
                if ((b & 0xFF) < 16)
                    hex.append("0");
                hex.append(Integer.toHexString(b & 0xFF));
            }
            returnStr = hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Missing MD5 or UTF-8 support is turned into an unchecked exception instead of a null
            // result.
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }
        return returnStr;
    }

}
