// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

public class Style {
    private final String url;

    Style(String url) {
        this.url = url;
    }

    public String getUrl() { return url; }

    public interface OnStyleLoaded {
        void onStyleLoaded(Style style);
    }
}
