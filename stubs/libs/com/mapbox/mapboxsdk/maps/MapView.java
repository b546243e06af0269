// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

/** A plain view; nothing is rendered. Its MapboxMap is handed over on the main looper. */
public class MapView extends FrameLayout {
    private final MapboxMap map = new MapboxMap(this);
    boolean destroyed;

    public MapView(Context context, MapboxMapOptions options) {
        super(context);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /** Callbacks still pending are dropped. */
    public void onDestroy() {
        destroyed = true;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        map.post(() -> callback.onMapReady(map));
    }
}
