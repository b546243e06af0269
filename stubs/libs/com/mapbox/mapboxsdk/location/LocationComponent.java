// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.location;

import android.content.Context;

import com.mapbox.mapboxsdk.maps.Style;

/** Shows no user location; it keeps the enabled flag. */
public class LocationComponent {
    private boolean enabled;

    public void activateLocationComponent(Context context, Style style) {
    }

    public void setCameraMode(int cameraMode) {
    }

    public void setRenderMode(int renderMode) {
    }

    public void setLocationComponentEnabled(boolean enabled) { this.enabled = enabled; }

    public boolean isLocationComponentEnabled() { return enabled; }
}
