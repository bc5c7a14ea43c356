package com.baidu.mapapi.model;

/**
 * Stand-in for the LatLng of Baidu's map SDK, which needs Baidu's servers, a key and a device:
 * only the members this app uses, a point in degrees.
 */
public class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String toString() {
        return "latitude: " + latitude + ", longitude: " + longitude;
    }
}
