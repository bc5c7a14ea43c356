/*
 * Shared upgrade constants, the APK folder under the app root, and a process-wide active-download
 * flag.
 */
package com.quarero.carnet.lottery.upgrade;

import com.quarero.carnet.lottery.presenter.Config;

public class UpgradeConfig {

    public static final String VERSION_CODE_KEY = "version_code_key";


    public static boolean isDownloading = false;

    public static String getUpgradeSavePath() {
        return Config.getRootFolder() + "upgrade/";
    }
}
