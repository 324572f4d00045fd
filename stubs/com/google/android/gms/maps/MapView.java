package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for Play services' MapView (maps need Google Play services on a device): an empty
 * frame that draws no tiles. Its one GoogleMap keeps what the code adds, and getMapAsync hands
 * that map to the callback on the main thread, as the real view does once the map is ready.
 */
public class MapView extends FrameLayout {

    public final GoogleMap map = new GoogleMap();

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Nothing to restore: the stand-in keeps no map state across instances. */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    /** The stand-in renders nothing, so resuming starts nothing. */
    public void onResume() {
    }

    /** The stand-in holds no renderer to release. */
    public void onDestroy() {
    }
}
