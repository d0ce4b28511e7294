package com.lorvato.xlsdk.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.lorvato.xlsdk.Entity.Config;

/**
 * The device's last known position, sent as "location_info" with each request.
 */
public class LocationUtil {
    private final LocationManager mLocationManager;

    public LocationUtil(Context context) {
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * "longitude,latitude" of the newest last-known fix among the enabled providers, or "" when
     * there is none or location access is not granted. Also kept in Config.LOCATION_STRING.
     */
    public String getLocation() {
        Location best = null;
        try {
            if (mLocationManager != null) {
                for (String provider : mLocationManager.getProviders(true)) {
                    Location location = mLocationManager.getLastKnownLocation(provider);
                    if (location != null && (best == null || location.getTime() > best.getTime())) {
                        best = location;
                    }
                }
            }
        } catch (SecurityException e) {
            best = null;
        }
        Config.LOCATION_STRING = best == null ? "" : best.getLongitude() + "," + best.getLatitude();
        return Config.LOCATION_STRING;
    }
}
