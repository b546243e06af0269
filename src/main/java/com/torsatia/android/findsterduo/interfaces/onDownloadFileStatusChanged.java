/*
 * Callbacks for a file download: start, progress, a finished path, or an error string.
 */
package com.torsatia.android.findsterduo.interfaces;

public interface onDownloadFileStatusChanged {
    void downloadProgressUpdate(int progress);

    void downloadFinished(String path);

    void downloadFinishedWithError(String error);

    void downloadStarted();
}
