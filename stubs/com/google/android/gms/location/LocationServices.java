package com.google.android.gms.location;

import android.content.Context;

/**
 * Stand-in for Play services location, which needs Google Play services on a device: the fused
 * client hands on to android.location.LocationManager.
 */
public final class LocationServices {
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
