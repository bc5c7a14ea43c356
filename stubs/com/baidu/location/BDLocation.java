package com.baidu.location;

import android.location.Location;

/**
 * Stand-in for the fix of Baidu's location SDK (see LocationClient): a system GPS fix (locType 61)
 * with the members this app reads.
 */
public class BDLocation {
    private final Location location;
    private final String coorType;

    BDLocation(Location location, String coorType) {
        this.location = location;
        this.coorType = coorType;
    }

    public String getCoorType() {
        return coorType;
    }

    public int getLocType() {
        return 61;
    }

    public String getLocTypeDescription() {
        return "GPS location successful";
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public float getDirection() {
        return location.getBearing();
    }

    public float getRadius() {
        return location.getAccuracy();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    public long getTime() {
        return location.getTime();
    }
}
