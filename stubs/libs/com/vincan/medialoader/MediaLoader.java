// Stand-in for vincan's MediaLoader (a caching video proxy): no registry here serves it; nothing is cached.
package com.vincan.medialoader;

import android.content.Context;

public class MediaLoader {
    private static final MediaLoader INSTANCE = new MediaLoader();

    public static MediaLoader getInstance(Context context) { return INSTANCE; }

    /** The URL itself: playback goes straight to the source. */
    public String getProxyUrl(String url) { return url; }
}
