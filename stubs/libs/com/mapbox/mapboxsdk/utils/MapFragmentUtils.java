// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.utils;

import android.content.Context;
import android.os.Bundle;

import com.mapbox.mapboxsdk.maps.MapboxMapOptions;

public final class MapFragmentUtils {
    private static final String KEY = "MapboxMapOptions";

    private MapFragmentUtils() {
    }

    public static Bundle createFragmentArgs(MapboxMapOptions options) {
        Bundle bundle = new Bundle();
        bundle.putSerializable(KEY, options);
        return bundle;
    }

    /**
     * Ignores the context, unlike Mapbox, which builds default options from its attributes.
     */
    public static MapboxMapOptions resolveArgs(Context context, Bundle args) {
        MapboxMapOptions options = args == null ? null : (MapboxMapOptions) args.getSerializable(KEY);
        return options != null ? options : new MapboxMapOptions();
    }
}
