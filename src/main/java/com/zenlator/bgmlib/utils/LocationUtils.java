package com.zenlator.bgmlib.utils;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtils {

    /**
     * BLE scans find nothing before Android 12 while both the GPS and network providers are off.
     */
    public static boolean isLocationServiceEnable(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // True if either the GPS or the network provider is on. No other provider is consulted.
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
