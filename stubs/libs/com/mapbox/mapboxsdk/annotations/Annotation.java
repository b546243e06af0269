// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public abstract class Annotation {
    private final MapboxMap map;

    protected Annotation(MapboxMap map) {
        this.map = map;
    }

    public void remove() {
        map.removeAnnotation(this);
    }
}
