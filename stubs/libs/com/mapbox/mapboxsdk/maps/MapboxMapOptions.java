// Stand-in for the Mapbox Maps SDK, whose native GL renderer can't load here.
package com.mapbox.mapboxsdk.maps;

import java.io.Serializable;

/** Carries no options here; it is only passed through. */
public class MapboxMapOptions implements Serializable {
}
