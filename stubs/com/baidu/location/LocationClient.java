package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the LocationClient of Baidu's location SDK, which needs Baidu's servers, a key and
 * a device. While started, and only when the location permission is held, it relays the system
 * LocationManager's GPS fixes to the registered listener as BDLocation (locType 61); while the
 * permission is missing it looks again every scan span.
 */
public class LocationClient {
    private final Context context;
    private final LocationManager locationManager;
    private BDAbstractLocationListener listener;
    private LocationClientOption option = new LocationClientOption();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable startRunnable = new Runnable() {
        @Override
        public void run() {
            start();
        }
    };

    private final LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onReceiveLocation(new BDLocation(location, option.coorType));
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        this.context = context;
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        // This stub keeps only the last listener registered, while the Baidu client keeps a list
        // and notifies each listener.
        this.listener = listener;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void start() {
        handler.removeCallbacks(startRunnable);
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, option.scanSpan, 0,
                    gpsListener, Looper.getMainLooper());
        } else {
            handler.postDelayed(startRunnable, option.scanSpan);
        }
    }

    public void stop() {
        handler.removeCallbacks(startRunnable);
        locationManager.removeUpdates(gpsListener);
    }

    public void restart() {
        stop();
        start();
    }
}
