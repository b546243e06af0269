/*
 * Sets up the Mapbox location component of a map so the user's position can be shown or hidden.
 * The constructor activates the component with the map's current style, with no camera tracking
 * and normal rendering. showUserLocation then toggles it on or off, while start, stop and destroy
 * do nothing.
 */
package com.torsatia.android.findsterduo.helper;

import android.content.Context;

import com.mapbox.mapboxsdk.location.LocationComponent;
import com.mapbox.mapboxsdk.location.modes.CameraMode;
import com.mapbox.mapboxsdk.location.modes.RenderMode;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class MapboxLocationHelper {
    private LocationComponent locationComponent;

    public MapboxLocationHelper(MapboxMap mapboxMap, Context context) {
        // Get an instance of the component
        locationComponent = mapboxMap.getLocationComponent();

        // Activate with the map's style
        locationComponent.activateLocationComponent(context, mapboxMap.getStyle());

        locationComponent.setCameraMode(CameraMode.NONE);

        locationComponent.setRenderMode(RenderMode.NORMAL);
    }

    public void showUserLocation(boolean show) {
        locationComponent.setLocationComponentEnabled(show);
    }

    public void start() {
    }

    public void stop() {
    }

    public void destroy() {
    }
}
