package com.google.android.gms.maps.model;

/**
 * Stand-in for Play services' LatLng (maps need Google Play services on a device): a position in
 * degrees, the latitude held within -90..90 and the longitude brought into -180..180, as the real
 * class does.
 */
public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        this.longitude = (-180.0 <= longitude && longitude < 180.0)
                ? longitude : ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
    }
}
