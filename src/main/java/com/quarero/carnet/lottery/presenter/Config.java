/*
 * Holds the stop-detection thresholds that BaiduLocManager reads on every fix, with defaults of
 * 600000 ms (10 minutes) and 1000 m.
 */
package com.quarero.carnet.lottery.presenter;

import com.quarero.carnet.lottery.utils.StorageUtil;

public class Config {

    // 计时器精度
    private static final long INTERVAL_TIME = 1000 * 60 * 10;//10分钟不动检测一次
    // 移动间隔
    private static final float INTERVAL_DISTANCE = 1000f;//位移超过1000米检测一次

    /**
     * Public and mutable, so other code can change these values at runtime.
     */
    public static long timeThreshold = INTERVAL_TIME;//判定停车的时间阈值，单位毫秒
    public static float distanceThreshold = INTERVAL_DISTANCE;//判定停车的距离阈值，单位米

    public static String getRootFolder() {
        return StorageUtil.getStorageRoot() + "/timalottery/";
    }
}
