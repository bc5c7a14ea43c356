package com.baidu.location;

import android.location.Location;

import com.baidu.mapapi.model.LatLng;
import com.quarero.carnet.lottery.utils.LocationUtil;

/**
 * Stand-in for the fix of Baidu's location SDK (see LocationClient): a system GPS fix (locType 61)
 * with the members this app reads. For coorType "bd09ll" it gives the point in BD-09.
 */
public class BDLocation {
    private final Location location;
    private final String coorType;
    private final LatLng point;

    BDLocation(Location location, String coorType) {
        this.location = location;
        this.coorType = coorType;
        point = "bd09ll".equals(coorType) ? LocationUtil.convertGPSToBaidu(location.getLatitude(), location.getLongitude())
                : new LatLng(location.getLatitude(), location.getLongitude());
    }

    public String getCoorType() {
        return coorType;
    }

    public int getLocType() {
        // Always 61 in this stub, while the Baidu SDK also reports other codes, for example for
        // network fixes or failures.
        return 61;
    }

    public String getLocTypeDescription() {
        return "GPS location successful";
    }

    public double getLatitude() {
        return point.latitude;
    }

    public double getLongitude() {
        return point.longitude;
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
