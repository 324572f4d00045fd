package com.google.android.gms.maps;

/**
 * Stand-in for Play services' OnMapReadyCallback (maps need Google Play services on a device):
 * MapView.getMapAsync calls it back with the view's map.
 */
public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}
