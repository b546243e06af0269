/*
 * Hosts a Mapbox MapView, forwards fragment lifecycle calls to it, and hands the ready map to a
 * caller callback after applying zoom, padding, attribution and the stored style. The map is
 * requested only once both a callback and a view exist, so getMapAsync works before or after view
 * creation. A MapboxLocationHelper is built after the style loads and then follows start, stop and
 * destroy.
 */
package com.torsatia.android.findsterduo.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torsatia.android.findsterduo.helper.MapboxLocationHelper;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.MapboxMapOptions;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.utils.MapFragmentUtils;

public class SampleMapFragment extends Fragment implements OnMapReadyCallback {
    protected final String TAG = getClass().getSimpleName();
    private MapView map;
    private OnMapboxReadyCallback onMapReadyCallback;
    private MapboxLocationHelper mapboxLocationHelper;

    public static SampleMapFragment newInstance() {
        return new SampleMapFragment();
    }

    public static SampleMapFragment newInstance(MapboxMapOptions options) {
        SampleMapFragment mapFragment = new SampleMapFragment();
        // Packs the options into the argument Bundle, which onCreateView turns back into options
        // for the MapView.
        Bundle bundle = MapFragmentUtils.createFragmentArgs(options);
        mapFragment.setArguments(bundle);
        return mapFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Context context = inflater.getContext();
        map = new MapView(context, MapFragmentUtils.resolveArgs(context, getArguments()));

        return map;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // MapView must receive onCreate with the saved state before any map request; the request
        // waits here if no callback is registered yet.
        map.onCreate(savedInstanceState);
        if (onMapReadyCallback != null) {
            map.getMapAsync(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        map.onStart();
        // The helper is started here only if it already exists from an earlier style load.
        if (mapboxLocationHelper != null) {
            mapboxLocationHelper.start();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        map.onResume();
    }

    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        map.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        map.onSaveInstanceState(outState);
    }

    @Override
    public void onStop() {
        if (mapboxLocationHelper != null) {
            mapboxLocationHelper.stop();
        }
        map.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        map.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        if (mapboxLocationHelper != null) {
            // Destroyed and cleared before the MapView, so a new view gets a fresh helper from its
            // own onMapReady.
            mapboxLocationHelper.destroy();
            mapboxLocationHelper = null;
        }
        map.onDestroy();
        super.onDestroyView();
    }

    /**
     * Stores the callback and requests the map only if the view already exists; otherwise
     * onViewCreated makes the request.
     */
    public void getMapAsync(OnMapboxReadyCallback callback) {
        onMapReadyCallback = callback;
        if (map != null) {
            map.getMapAsync(this);
        }
    }

    @Override
    public void onMapReady(MapboxMap mapboxMap) {
        // Sets max zoom 18, 20 pixels of padding on each side and hides attribution, then applies
        // the style saved in Preferences asynchronously.
        mapboxMap.setMaxZoomPreference(18);
        mapboxMap.setPadding(20,20,20,20);
        mapboxMap.getUiSettings().setAttributionEnabled(false);
        mapboxMap.setStyle(new Preferences().getMapType().getMapboxStyle(), style -> {
            mapboxLocationHelper = new MapboxLocationHelper(mapboxMap, getContext());
            mapboxLocationHelper.showUserLocation(onMapReadyCallback.showUserLocation());
        });
        // Runs immediately, so the callback can receive the map before the style and location
        // helper exist; onMapReadyCallback must be non-null here.
        onMapReadyCallback.onMapReady(map, mapboxMap, this);
    }

    public interface OnMapboxReadyCallback {

        boolean showUserLocation();
        void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment fragment);
    }
}
