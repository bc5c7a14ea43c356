/*
 * Reports whether the device has a network connection by delegating to
 * UpgradeUtil.isNetworkConnected.
 */
package com.quarero.carnet.lottery.utils;

import android.content.Context;

import com.quarero.carnet.lottery.upgrade.UpgradeUtil;

public class NetworkUtils {

    public static boolean isConnected(Context context) {
        return UpgradeUtil.isNetworkConnected(context);
    }
}
