/*
 * Drives the location client with GPS updates every two seconds and turns them into stop events.
 * Each GPS fix goes to checkStateByLocation. That method fires onStop when the vehicle is slow,
 * and both the time since the last stop and the distance from the last stop point are past the
 * limits in Config. The last stop time and point are reset after each event. requestLocation must
 * be called to set the listener and start updates.
 */
package com.quarero.carnet.lottery.presenter;

import android.content.Context;
import android.util.Log;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.quarero.carnet.lottery.utils.LocationUtil;

public class BaiduLocManager {

    private static final String TAG = "BaiduLocManager";
    private Context mContext;

    private LocationClient mLocationClient;
    /**
     * Set in the constructor, so no stop can fire until the time threshold has passed since this
     * object was created.
     */
    private long lastStopTime;
    private BDLocation lastStopLocation;//上一次停车点位置

    /**
     * Below this speed a fix counts as stationary.
     */
    private static final float THRESHOLD_SPEED = 0.5f;//判定静止的速度阈值

    public interface BaiduLocStopListener {
        void onStop(BDLocation location);
    }

    private BaiduLocStopListener locStopListener;

    public BaiduLocManager(Context context) {
        this.mContext = context;

        // The application context is passed in, so the client does not hold on to the caller's own
        // context.
        mLocationClient = new LocationClient(mContext.getApplicationContext());
        MyLocationListener myListener = new MyLocationListener();
        mLocationClient.registerLocationListener(myListener);

        initOption();

        lastStopTime = System.currentTimeMillis();
    }

    private void initOption() {
        LocationClientOption option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Device_Sensors);//设置定位模式
        option.setCoorType("bd09ll");//设置返回经纬度坐标类型
        // Requests a location fix every 2000 ms.
        option.setScanSpan(2000);//设置发起定位请求的间隔
        option.setOpenGps(true);//设置是否使用gps
        option.setLocationNotify(false);//设置是否当GPS有效时按照1S/1次频率输出GPS结果
        option.setIgnoreKillProcess(false);//设置是否在stop的时候杀死定位SDK的进程
        option.SetIgnoreCacheException(false);//设置是否收集Crash信息
        option.setWifiCacheTimeOut(5 * 60 * 1000);//首次定位时使用的wifi缓存数据的超时时间
        option.setEnableSimulateGps(false);//设置是否需要过滤GPS仿真结果
        mLocationClient.setLocOption(option);
    }

    /**
     * Only the most recent listener is kept; calling this again replaces it before the client
     * starts.
     */
    public void requestLocation(BaiduLocStopListener listener) {
        this.locStopListener = listener;
        mLocationClient.start();
    }

    public void stopLocation() {
        mLocationClient.stop();
    }

    public void restart() {
        mLocationClient.restart();
    }

    private void checkStateByLocation(BDLocation location) {
        if (location == null) {
            return;
        }

        // On the first fix the reference point is the fix itself, so the distance is 0 and no stop
        // can fire until the vehicle has moved past the distance threshold.
        if (lastStopLocation == null) {//判定停车状态时如果没有上次停车位置则设置为当前位置
            lastStopLocation = location;
        }
        boolean isStop = location.getSpeed() < THRESHOLD_SPEED;//停车状态：低于一定速度
        boolean overTimeThreshold = false;
        boolean overDistanceThreshold = false;

        float distance = LocationUtil.getDistance(lastStopLocation.getLatitude(), lastStopLocation.getLongitude(), location.getLatitude(), location.getLongitude());
        long currTime = System.currentTimeMillis();
        long timeFromLast = currTime - lastStopTime;

        // Config values are read on every fix, so changes to them take effect on the next update.
        overTimeThreshold = timeFromLast > Config.timeThreshold;
        overDistanceThreshold = distance > Config.distanceThreshold;

        if (isStop) {//停车状态：低于一定速度
            // With the defaults, a fix at speed 0.3 taken 12 minutes after the last stop and 1500
            // m away fires onStop; at 800 m away it does not.
            if (overTimeThreshold && overDistanceThreshold) {//检测到停车,判定当前位置为停车点，通知监听者
                if (locStopListener != null) {
                    locStopListener.onStop(location);
                }
                // Both the time and point baselines are reset together, so the next stop must
                // again clear both thresholds from here.
                lastStopTime = currTime;
                lastStopLocation = location;
            }
        }
        Log.d(TAG, "Latitude1: " + lastStopLocation.getLatitude() + " Longitude1: " + lastStopLocation.getLongitude() + " Latitude2: " + location.getLatitude() + " Longitude2: " + location.getLongitude());
    }

    /**
     * 实现定位回调监听
     */
    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            //Receive Location
            location.getCoorType();
            //获取定位类型、定位错误返回码

            int errCode = location.getLocType();

            // Only GPS-type fixes feed stop detection; other fix types are just logged.
            if (errCode == 61) {//GPS定位结果
                checkStateByLocation(location);
            }

            StringBuilder sb = new StringBuilder(256);
            sb.append("checkStateByLocation ");
            sb.append("经度：");
            sb.append(location.getLongitude());
            sb.append(" 纬度：");
            sb.append(location.getLatitude());
            sb.append(" 速度：");
            sb.append(location.getSpeed());
            sb.append(" 方向：");
            sb.append(location.getDirection());
            sb.append(" 精度：");
            sb.append(location.getRadius());
            sb.append(" 高度：");
            sb.append(location.getAltitude());
            sb.append(" 时间：");
            sb.append(location.getTime());
            sb.append(" 定位类型：");
            sb.append(location.getLocType());
            sb.append(" 定位类型说明：");
            sb.append(location.getLocTypeDescription());
            Log.d(TAG, sb.toString());
        }
    }
}
