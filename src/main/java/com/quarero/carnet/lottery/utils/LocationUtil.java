/*
 * Gives the ground distance between two points through Location.distanceBetween. It also converts
 * a WGS-84 GPS position to BD-09 for Baidu map use in two steps. The first step is the GCJ-02
 * offset worked on the Krasovsky ellipsoid, and the second is the Baidu rotation and shift.
 */
package com.quarero.carnet.lottery.utils;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;

public class LocationUtil {
    // Krasovsky 1940 ellipsoid, which GCJ-02 offsets are computed on
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    private static final double X_PI = Math.PI * 3000.0 / 180.0;

    /**
     * 两点间距离，单位米
     */
    public static float getDistance(double latitude1, double longitude1, double latitude2, double longitude2) {
        float[] results = new float[1];
        // distanceBetween puts the distance in metres into results[0]. A one-element array is
        // enough because no bearings are asked for.
        Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, results);
        return results[0];
    }

    /**
     * GPS坐标（WGS-84）转百度坐标（BD-09）：先转国测局坐标（GCJ-02），再加百度的偏移
     */
    public static LatLng convertGPSToBaidu(double latitude, double longitude) {
        // x and y are offsets from longitude 105 and latitude 35. dLat and dLng are the
        // transform's raw offsets, which the next lines scale into degrees.
        double x = longitude - 105.0;
        double y = latitude - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        // magic is 1 - e²·sin²(lat). Dividing by the meridian radius A(1-e²)/magic^1.5 and by the
        // parallel radius A·cos(lat)/sqrt(magic) turns the offsets into degrees of latitude and
        // longitude.
        double radLat = latitude / 180.0 * Math.PI;
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        double gcjLat = latitude + (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        double gcjLng = longitude + (dLng * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);

        // The GCJ-02 point is treated as polar coordinates (z, theta), nudged slightly in radius
        // and angle, and then shifted to give BD-09. LatLng takes latitude first.
        double z = Math.sqrt(gcjLng * gcjLng + gcjLat * gcjLat) + 0.00002 * Math.sin(gcjLat * X_PI);
        double theta = Math.atan2(gcjLat, gcjLng) + 0.000003 * Math.cos(gcjLng * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }
}
