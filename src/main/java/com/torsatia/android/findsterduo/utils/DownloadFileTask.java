/*
 * Downloads a URL into a local file on a background thread and reports the start, percentage
 * progress and outcome to an optional callback. doInBackground returns null on success or an error
 * message string. onPostExecute uses that value to choose between downloadFinished with the
 * destination path and downloadFinishedWithError, deleting the destination file in the error case.
 * Progress is only published when the server reports a content length.
 */
package com.torsatia.android.findsterduo.utils;

import android.os.AsyncTask;

import androidx.annotation.Nullable;

import com.torsatia.android.findsterduo.interfaces.onDownloadFileStatusChanged;
import com.torsatia.android.findsterduo.logging.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class DownloadFileTask extends AsyncTask<Void, Integer, String> {
    @Nullable
    private String source;
    @Nullable
    private String destination;
    @Nullable
    private onDownloadFileStatusChanged callback;

    public DownloadFileTask(@Nullable String source, @Nullable String destination,
                            @Nullable onDownloadFileStatusChanged callback) {
        this.source = source;
        this.destination = destination;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... params) {
        // A message is returned instead of throwing, so a missing source or destination is
        // reported through the same error route in onPostExecute as any other failure.
        if (source == null || destination == null) {
            return "source or destination not found";
        }
        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try {
            URL url = new URL(source);
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // Any status other than 200, such as 404, becomes a message like "Server returned HTTP
            // 404 Not Found", and the destination file is never opened.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // getContentLength gives -1 when the length is unknown, so the check below then skips
            // progress reporting.
            int fileLength = connection.getContentLength();
            input = connection.getInputStream();
            output = new FileOutputStream(destination);
            byte[] data = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // Cancellation is checked once per 4096-byte chunk, so at most one more chunk is
                // read after cancel is requested.
                if (isCancelled()) {
                    input.close();
                    return "Download task cancelled!";
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow; for example, 512000 of
                    // 1024000 bytes publishes 50.
                    publishProgress((int) (total * 100 / fileLength));
                }
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // Some exceptions carry a null message, so the exception itself describes the error
            // then.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        } finally {
            // The finally block runs on every return path, including the early returns above.
            // Close errors are ignored so that they cannot replace the result already chosen.
            try {
                if (output != null) {
                    output.close();
                }
                if (input != null) {
                    input.close();
                }
            } catch (IOException ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        // null is the success signal that onPostExecute checks.
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (callback != null) {
            callback.downloadStarted();
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        if (callback != null) {
            callback.downloadProgressUpdate(values[0]);
        }
    }

    @Override
    protected void onPostExecute(@Nullable String result) {
        Log.d("Network", String.format(Locale.getDefault(), "GET %s - %s", source,
                result != null ? result : "Success"));
        if (callback != null) {
            if (result == null) {
                callback.downloadFinished(destination);
            } else {
                // This removes the partially written file, so no truncated download remains at
                // destination.
                File downloadFile = new File(destination);
                if (downloadFile.exists()) {
                    downloadFile.delete();
                }
                callback.downloadFinishedWithError(result);
            }
        }
    }
}
