// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public class Marker extends Annotation {
    private final Icon icon;
    private LatLng position;

    public Marker(MapboxMap map, MarkerOptions options) {
        super(map);
        icon = options.icon;
        position = options.position;
    }

    public Icon getIcon() { return icon; }

    public LatLng getPosition() { return position; }

    /** Public: ObjectAnimator finds it by reflection ("position"). */
    public void setPosition(LatLng position) { this.position = position; }
}
