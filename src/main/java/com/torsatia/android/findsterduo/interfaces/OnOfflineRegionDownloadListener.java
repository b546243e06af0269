package com.torsatia.android.findsterduo.interfaces;

/**
 * Observer pattern for checking progress of offline region download.
 */
public interface OnOfflineRegionDownloadListener {

    /**
     * Events for an offline region download; progress updates come between started and completed.
     */
    void onDownloadStarted();

    void onProgressChanged(int progress);

    void onDownloadCompleted();

    /**
     * The error arrives as a text message, not as an Error object.
     */
    void onDownloadError(String error);
}
