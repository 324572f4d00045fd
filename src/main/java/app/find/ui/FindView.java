/*
 * Hosts the find screen: it inflates the layout, holds a MapView and a horizontal RecyclerView of
 * devices, and draws device markers on a GoogleMap. updateMarkers keeps one list of location
 * records per mac in the markers map. These records reach the map only in onMapReady, so the
 * presenter clears the map and calls getMapAsync again to redraw. onCreateView must run before
 * other methods touch rootView, mapView or deviceList, and onDestroyView releases the map and
 * nulls every view reference. presenter and host are set from outside; with host null, the title
 * and action bar updates are skipped.
 */
package app.find.ui;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.permissions.PermissionRationaleListener;

import com.galmetix.app.gearconfig.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

/**
 * UI for displaying pinned devices on the map
 *
 */
public class FindView implements FindDeviceView, OnMapReadyCallback {
    public View rootView = null;
    public FindContract presenter = null;
    public PermissionRationaleListener host = null;
    public MapView mapView = null;
    public RecyclerView deviceList = null;
    public TextView emptyText = null;
    public GoogleMap googleMap = null;
    /**
     * Keyed by device mac; each value is the full list of location records drawn for that device
     * on every onMapReady.
     */
    public HashMap<String, List<FindDevicePresenter.DeviceRecord>> markers = new HashMap<>();

    /**
     * Asks the host for the rationale before inflating, then wires the map and list views;
     * getMapAsync leads to onMapReady once the map is available.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (host != null) {
            host.onRationaleRequested();
        }
        rootView = inflater.inflate(R.layout.fragment_find, container, false);
        mapView = rootView.findViewById(R.id.find_mapView);
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(this);
        deviceList = rootView.findViewById(R.id.find_recycle_list_view);
        // Horizontal and not reversed, so devices scroll sideways under the map.
        LinearLayoutManager layoutManager = new LinearLayoutManager(rootView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        deviceList.setLayoutManager(layoutManager);
        emptyText = rootView.findViewById(R.id.find_select_device_text);
        return rootView;
    }

    public void updateTitle() {
        if (host != null && rootView != null) {
            // The title string goes to the host through onPermissionDenied, followed by another
            // rationale request.
            host.onPermissionDenied(rootView.getContext().getString(R.string.find_app_bar_title));
            host.onRationaleRequested();
        }
    }

    /**
     * preserve is inverted: false shows the up and home buttons, true hides them, and nothing
     * changes while host or rootView is null.
     */
    public void applyMapSettings(Boolean preserve, androidx.appcompat.app.ActionBar ab) {
        if (host != null && rootView != null) {
            ab.setDisplayHomeAsUpEnabled(!preserve);
            ab.setDisplayShowHomeEnabled(!preserve);
        }
    }

    public void onDestroyView() {
        // The map view is torn down first, the GoogleMap is then cleared, and finally every
        // reference is nulled.
        if (mapView != null) {
            mapView.removeAllViews();
            mapView.onDestroy();
        }
        if (googleMap != null) {
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                // Turns off the my-location layer before the markers are cleared.
                googleMap.setMyLocationEnabled(false);
            } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
            googleMap.clear();
        }
        googleMap = null;
        mapView = null;
        rootView = null;
        deviceList = null;
        emptyText = null;
        presenter = null;
    }

    public void updateEmptyState(List<HashMap<String, String>> devices) {
        // An empty list shows the no-device text and hides the list, otherwise the prompt text
        // shows and the list is visible; both are skipped while emptyText is null, e.g. before
        // onCreateView.
        if (devices.size() == 0) {
            if (emptyText != null) {
                emptyText.setText(rootView.getContext().getString(R.string.find_no_device_registered));
                deviceList.setVisibility(View.GONE);
            }
        } else {
            if (emptyText != null) {
                emptyText.setText(rootView.getContext().getString(R.string.find_device_list_text));
                deviceList.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * A null result removes the mac's entry and a non-null one replaces or adds it; e.g.
     * updateMarkers("m1", null) with no m1 entry changes nothing.
     */
    public void updateMarkers(String mac, List<FindDevicePresenter.DeviceRecord> result) {
        if (markers == null) {
            markers = new HashMap<>();
        }
        if (markers.containsKey(mac)) {
            if (result == null) {
                markers.remove(mac);
            } else {
                markers.put(mac, result);
            }
        } else if (result != null) {
            markers.put(mac, result);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        googleMap = map;
        // With at least one entry, every record becomes a marker and the camera fits them;
        // otherwise the map is cleared and centred on a fixed point.
        if (markers != null && markers.size() > 0) {
            // Center map to include all markers
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            // Display device model and last seen time
            for (String key : markers.keySet()) {
                for (FindDevicePresenter.DeviceRecord record : markers.get(key)) {
                    LatLng latlng = record.location;
                    String label = null;
                    if (record.timestamp != null) {
                        // A new formatter is made for each record, using the default locale and
                        // time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        label = sdf.format(record.timestamp);
                    }
                    String model = record.deviceModel;
                    if (googleMap != null) {
                        MarkerOptions marker = new MarkerOptions();
                        if (latlng == null) {
                            // A record without a location aborts the whole redraw with
                            // IllegalArgumentException.
                            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
                        }
                        marker.position(latlng);
                        // Anchors the icon at its centre rather than at its default bottom middle.
                        marker.anchor(0.5F, 0.5F);
                        marker.title(model);
                        // With no timestamp the snippet reads "Last seen: null".
                        marker.snippet(String.format("Last seen: %s", label));
                        try {
                            if (false) {
                                throw (RemoteException) null;
                            }
                            googleMap.addMarker(marker);
                        } catch (RemoteException ex) {
                            throw new RuntimeRemoteException(ex);
                        }
                    }
                    // Include the marker position in the bounds
                    boundsBuilder.include(latlng);
                }
            }
            // The bounds cover every drawn location; build throws IllegalStateException if no
            // point was included, which happens when every mac's list is empty.
            LatLngBounds bounds = boundsBuilder.build();
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                // Caps zoom at 16, so a single marker, whose bounds have no extent, is not zoomed
                // to the maximum.
                googleMap.setMaxZoomPreference(16.0F);
            } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
            CameraUpdate update;
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                // 16 is the padding in pixels between the bounds and the map edges, and this form
                // needs the map already laid out.
                update = CameraUpdateFactory.newLatLngBounds(bounds, 16);
            } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
            googleMap.moveCamera(update);
        } else {
            // With no markers, old drawings are removed before the camera moves.
            googleMap.clear();
            // Center map view to some static place
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            boundsBuilder.include(new LatLng(51.508333, -0.07596));
            LatLngBounds bounds = boundsBuilder.build();
            CameraUpdate update;
            try {
                if (false) {
                    throw (RemoteException) null;
                }
                // Gives an explicit size of 1000 by 1000 pixels with 100 pixels of padding, so
                // this form works before the map view is laid out.
                update = CameraUpdateFactory.newLatLngBounds(bounds, 1000, 1000, 100);
            } catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
            googleMap.moveCamera(update);
        }
        // Resumes the map view after each redraw.
        mapView.onResume();
    }
}
