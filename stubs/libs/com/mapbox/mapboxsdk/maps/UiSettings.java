// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

public class UiSettings {
    private boolean attributionEnabled = true, logoEnabled = true, allGesturesEnabled = true;

    public void setAttributionEnabled(boolean enabled) { attributionEnabled = enabled; }

    public void setLogoEnabled(boolean enabled) { logoEnabled = enabled; }

    public void setAllGesturesEnabled(boolean enabled) { allGesturesEnabled = enabled; }

    public boolean isAttributionEnabled() { return attributionEnabled; }

    public boolean isLogoEnabled() { return logoEnabled; }

    public boolean isAllGesturesEnabled() { return allGesturesEnabled; }
}
