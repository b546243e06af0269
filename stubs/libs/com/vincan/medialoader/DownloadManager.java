// Stand-in for vincan's MediaLoader (a caching video proxy): no registry here serves it; nothing is cached.
package com.vincan.medialoader;

import android.content.Context;

public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance(Context context) { return INSTANCE; }

    public boolean isCached(String url) { return false; }
}
