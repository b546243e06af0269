// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

/** A camera move, worked out against the map it is applied to. */
public interface CameraUpdate {
    CameraPosition getCameraPosition(MapboxMap map);
}
