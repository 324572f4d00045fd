package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Play services' GoogleMap (maps need Google Play services on a device): draws
 * nothing, but keeps the polylines and markers the code adds, the zoom preferences, the
 * my-location flag and where the camera stands, so a run can read them.
 */
public class GoogleMap {

    public final List<PolylineOptions> polylines = new ArrayList<>();
    public final List<MarkerOptions> markers = new ArrayList<>();
    public float minZoomPreference = 2.0f;
    public float maxZoomPreference = 21.0f;
    public boolean myLocationEnabled = false;
    public CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), minZoomPreference);

    public void addPolyline(PolylineOptions options) {
        polylines.add(options);
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
    }

    public void setMinZoomPreference(float zoom) {
        minZoomPreference = zoom;
    }

    public void setMaxZoomPreference(float zoom) {
        maxZoomPreference = zoom;
    }

    /**
     * Moves the camera at once; the zoom is held within the zoom preferences, as on the real map.
     */
    public void moveCamera(CameraUpdate update) {
        float zoom = update.zoom != null ? update.zoom : cameraPosition.zoom;
        zoom = Math.max(minZoomPreference, Math.min(maxZoomPreference, zoom));
        cameraPosition = new CameraPosition(update.target, zoom);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    /** Removes the polylines and markers; the camera stays. */
    public void clear() {
        polylines.clear();
        markers.clear();
    }
}
