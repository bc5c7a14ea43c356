/*
 * Watches the system GPS provider and reports a stop when the device is moving slowly after it has
 * travelled far enough and long enough since the last reported stop. requestLocation checks the
 * fine-location permission, stores the listener and registers the internal LocationListener for a
 * fix every two seconds; stopLocation unregisters it. Every fix goes to checkStateByLocation. That
 * method compares the fix with the shared lastStopLocation and lastStopTime anchor. On a stop it
 * converts the coordinates with LocationUtil.convertGPSToBaidu before calling onStop.
 */
package com.quarero.carnet.lottery.presenter;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.baidu.mapapi.model.LatLng;
import com.quarero.carnet.lottery.utils.LocationUtil;
import com.quarero.carnet.lottery.utils.TimeUtil;

/**
 * 系统GPS定位
 */

public class LocManager {

    private static final String TAG = "LocManager";

    /**
     * Anchor for distance checks: stays null until the first fix arrives, and afterwards moves
     * only when a stop is detected.
     */
    private Location lastStopLocation;
    /**
     * Starts at construction time, so the first stop can only fire once Config.timeThreshold has
     * passed since this object was built.
     */
    private long lastStopTime;

    /**
     * A fix below this speed counts as slow; Location.getSpeed returns 0 when the fix has no
     * speed, so such fixes always count as slow.
     */
    private static final float THRESHOLD_SPEED = 0.5f; // m/s

    public interface LocStopListener {
        void onStop(double latitude, double longitude);
    }

    private LocStopListener locStopListener;
    private LocationManager locationManager;
    private Context mContext;

    public LocManager(Context context) {
        this.mContext = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        lastStopTime = System.currentTimeMillis();
    }

    /**
     * Without fine-location permission this only logs and returns, so no updates start and the
     * stored listener is not replaced.
     */
    public void requestLocation(LocStopListener listener) {


        int permissionState = ActivityCompat.checkSelfPermission(mContext, Manifest.permission
                .ACCESS_FINE_LOCATION);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "checkSelfPermission location permission not granted.");
            return;
        }

        this.locStopListener = listener;

        // Minimum interval 2000 ms and minimum distance 0, so updates are driven by time alone.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 2 * 1000, 0
                , locationListener);


    }

    /**
     * Leaves lastStopLocation and lastStopTime as they are, so a later requestLocation measures
     * from the old anchor.
     */
    public void stopLocation() {
        locationManager.removeUpdates(locationListener);
    }

    /**
     * The same instance must be passed to both requestLocationUpdates and removeUpdates, which is
     * why it is held in a field.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {

            Log.d(TAG, "onLocationChanged location:" + location);
            checkStateByLocation(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            Log.d(TAG, "onStatusChanged provider:" + provider + " status:" + status);
            switch (status) {
                case LocationProvider.OUT_OF_SERVICE:
                    break;
                case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    break;
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            Log.d(TAG, "onProviderEnabled provider: " + provider);
        }

        @Override
        public void onProviderDisabled(String provider) {
            Log.d(TAG, "onProviderDisabled provider: " + provider);
        }
    };

    private void checkStateByLocation(Location location) {

        if (location == null) {
            return;
        }

        // The first fix only seeds the anchor and can never report a stop.
        if (lastStopLocation == null) {
            lastStopLocation = location;
            return;
        }

        boolean speedTooSlow = location.getSpeed() < THRESHOLD_SPEED;
        float distance = LocationUtil.getDistance(lastStopLocation.getLatitude(),
                lastStopLocation.getLongitude(), location.getLatitude(), location.getLongitude());

        long time = System.currentTimeMillis();
        long timeFromLast = time - lastStopTime;

        // All three must hold. Distance is measured from the last stop, not from the previous fix,
        // so standing still near the last stop never fires again.
        if (speedTooSlow && timeFromLast > Config.timeThreshold && distance > Config
                .distanceThreshold) {

            if (locStopListener != null) {
                LatLng latLng = LocationUtil.convertGPSToBaidu(location.getLatitude(),
                        location.getLongitude());

                Log.d(TAG, "checkStateByLocation stopped latLng: " + latLng.toString());
                locStopListener.onStop(latLng.latitude, latLng.longitude);
            }

            // The anchor and time reset on every detected stop, even when no listener is set.
            lastStopTime = time;
            lastStopLocation = location;
        }


        Log.d(TAG, "checkStateByLocation 经度：" + location.getLongitude() + " 纬度：" +
                location.getLatitude() + " 速度：" + location.getSpeed() + " 方向：" + location
                .getBearing() + " 精度：" + location.getAccuracy() + " 高度：" + location
                .getAltitude() + " " + "时间：" + TimeUtil.convertTime(location.getTime())
                + " provider: " + location.getProvider()
                + " distanceFromLast: " + distance + " timeFromLast: " + timeFromLast);
    }

}
