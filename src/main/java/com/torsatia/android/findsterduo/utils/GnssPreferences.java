/*
 * Persists GNSS assistance bookkeeping in a private shared-preferences file and answers whether
 * new assistance data must be downloaded. Online assistance is tracked through a JSON metadata
 * file. After a download, updateLastOnlineAssistDownload records the file's path and its refresh
 * and expiry instants. needFetchNewOnlineAssist and isOnlineAssistFileValid compare those instants
 * with the current UTC time, and getOnlineAssistFileForDevice re-reads the same metadata to pick
 * one file per device serial number. Offline assistance is tracked through one file per UTC date
 * plus a stored download time, and clearOnlineAssist wipes the online keys and directory while
 * leaving the offline state alone.
 */
package com.torsatia.android.findsterduo.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.data.util.AssistFile;
import com.torsatia.android.findsterduo.interfaces.BluetoohFindsterDevice;
import com.torsatia.android.findsterduo.logging.Log;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;

import org.droidparts.Injector;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class GnssPreferences {
    private final String TAG = getClass().getSimpleName();

    /**
     * Preference keys. The three online keys are written and removed together, while the offline
     * timestamp is managed on its own.
     */
    private static final String KEY_OFFLINE_ASSIST_TS = "offline_assist_ts";
    private static final String KEY_ONLINE_ASSIST_TTR = "online_assist_ttr";
    private static final String KEY_ONLINE_ASSIST_TTL = "online_assist_ttl";
    private static final String KEY_ONLINE_ASSIST_PATH = "online_assist_path";

    private SharedPreferences preferences;

    public GnssPreferences() {
        // The Injector application context must be available before construction, and every
        // instance reads and writes the same "gnss_prefs" file.
        preferences = Injector.getApplicationContext().getSharedPreferences("gnss_prefs", Context.MODE_PRIVATE);
    }

    public void updateLastOnlineAssistDownload(String metadataFilePath) {
        JsonObject assistMetadataObject;
        // On a read failure the method returns early, so the previously stored path, TTR and TTL
        // stay as they were.
        try {
            assistMetadataObject = FileUtils.readFileAsJson(metadataFilePath);
        } catch (IOException e) {
            Log.e(TAG, "Error reading metadata file - " + e.getMessage());
            return;
        }

        // Metadata values are in seconds and are scaled to milliseconds, and a missing key leaves
        // 0, the epoch instant. The stored values are later compared with the current time, so
        // they act as absolute instants rather than durations. For example, a time_to_refresh of
        // 120 becomes 120000 ms, which is already in the past.
        long timeToLiveMs = 0;
        if (assistMetadataObject.has("time_to_live")) {
            timeToLiveMs = assistMetadataObject.get("time_to_live").getAsLong() * 1000L;
        }

        long timeToRefreshMs = 0;
        if (assistMetadataObject.has("time_to_refresh")) {
            timeToRefreshMs = assistMetadataObject.get("time_to_refresh").getAsLong() * 1000L;
        }

        // The timestamp is only logged and is never persisted.
        long timestampMs = 0;
        if (assistMetadataObject.has("timestamp")) {
            timestampMs = assistMetadataObject.get("timestamp").getAsLong() * 1000L;
        }

        DateTime ttr = new DateTime(timeToRefreshMs, DateTimeZone.UTC);
        DateTime ttl = new DateTime(timeToLiveMs, DateTimeZone.UTC);
        DateTime ts = new DateTime(timestampMs, DateTimeZone.UTC);
        Log.i(TAG, "Assist File TTR = " + ttr.toString() + ", TTL = " + ttl.toString() + ", TS: " + ts.toString());

        SharedPreferences.Editor editor = preferences.edit();
        // apply() writes to disk asynchronously, but readers of the same SharedPreferences see the
        // new values at once.
        editor.putString(KEY_ONLINE_ASSIST_PATH, metadataFilePath);
        editor.putLong(KEY_ONLINE_ASSIST_TTR, ttr.getMillis());
        editor.putLong(KEY_ONLINE_ASSIST_TTL, ttl.getMillis());
        editor.apply();
    }

    public boolean needFetchNewOnlineAssist() {
        long ttr = preferences.getLong(KEY_ONLINE_ASSIST_TTR, 0);
        String onlineAssistPath = preferences.getString(KEY_ONLINE_ASSIST_PATH, null);
        DateTime now = new DateTime(DateTimeZone.UTC);

        // A fetch is needed once the refresh instant has passed or when no metadata path is
        // stored. With nothing stored, the TTR default of 0 already makes this true. The path is
        // checked before a File is built from it.
        if (now.getMillis() > ttr || TextUtils.isEmpty(onlineAssistPath)) {
            return true;
        }

        // Only the metadata file is checked here. A missing or zero-length file forces a refetch
        // even before TTR.
        File file = new File(onlineAssistPath);
        if (!file.exists() || file.length() == 0) {
            return true;
        }

        return false;
    }

    public void resetTtr() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        SharedPreferences.Editor editor = preferences.edit();
        // Setting TTR to now makes needFetchNewOnlineAssist return true from the next millisecond
        // on, because it tests now > ttr strictly.
        editor.putLong(KEY_ONLINE_ASSIST_TTR, now.getMillis());
        editor.apply();
    }

    public boolean isOnlineAssistFileValid() {
        long ttl = preferences.getLong(KEY_ONLINE_ASSIST_TTL, 0);
        DateTime now = new DateTime(DateTimeZone.UTC);

        // The file is valid only while TTL lies strictly in the future. With no stored TTL, the
        // default 0 makes this false.
        if (ttl > now.getMillis()) {
            return true;
        }

        return false;
    }

    public String getOnlineAssistMetaFilePath() {
        return preferences.getString(KEY_ONLINE_ASSIST_PATH, null);
    }

    public long getTimeToRefresh() {
        return preferences.getLong(KEY_ONLINE_ASSIST_TTR, 0);
    }

    public long getTimeToLive() {
        return preferences.getLong(KEY_ONLINE_ASSIST_TTL, 0);
    }

    public AssistFile getOnlineAssistFileForDevice(BluetoohFindsterDevice device) {
        String metadataFilePath = getOnlineAssistMetaFilePath();
        // The returned AssistFile is never null. On any failure it comes back with only the fields
        // set so far, so callers must inspect its contents.
        AssistFile assistFile = new AssistFile();

        if (device == null || device.getSerialNumber() == null || metadataFilePath == null) {
            Log.e(TAG, "Invalid device");
            return assistFile;
        }

        JsonObject assistMetadataObject;
        try {
            assistMetadataObject = FileUtils.readFileAsJson(metadataFilePath);
        } catch (IOException e) {
            Log.e(TAG, "Error reading metadata file - " + e.getMessage());
            return assistFile;
        }

        if (!assistMetadataObject.has("modules") || !assistMetadataObject.has("files")) {
            Log.e(TAG, "Error reading metadata file - modules or files object don't exist");
            return assistFile;
        }

        JsonObject modulesObject = assistMetadataObject.getAsJsonObject("modules");
        JsonObject filesObject = assistMetadataObject.getAsJsonObject("files");

        // The lookup goes from modules[serial number].filename to files[filename]. The log
        // messages name the device address, even though the serial number is the key.
        if (!modulesObject.has(device.getSerialNumber())) {
            Log.e(TAG, "Assist for device not present - "+ device.getAddress());
            return assistFile;
        }

        JsonObject deviceObject = modulesObject.getAsJsonObject(device.getSerialNumber());

        if (!deviceObject.has("filename")) {
            Log.e(TAG, "Filename object not present for device - "+ device.getAddress());
            return assistFile;
        }

        String filename = deviceObject.get("filename").getAsString();

        if (!filesObject.has(filename)) {
            Log.e(TAG, "File "+ filename + " for "+ device.getAddress()+ " not found");
            return assistFile;
        }

        JsonObject fileObject = filesObject.getAsJsonObject(filename);
        assistFile.setFilename(filename);

        if (fileObject.has("path")) {
            // The path is resolved under the online assist directory, not relative to where the
            // metadata file lives.
            assistFile.setPath(getOnlineAssistDir() + "/" + fileObject.get("path").getAsString());
        }

        if (fileObject.has("vendor")) {
            assistFile.setVendor(fileObject.get("vendor").getAsString());
        }

        // These values are copied as read, without the seconds-to-milliseconds scaling applied in
        // updateLastOnlineAssistDownload.
        if (fileObject.has("timestamp")) {
            assistFile.setTimestamp(fileObject.get("timestamp").getAsLong());
        }

        if (fileObject.has("time_to_live")) {
            assistFile.setTimeToLive(fileObject.get("time_to_live").getAsLong());
        }

        if (fileObject.has("time_to_refresh")) {
            assistFile.setTimeToRefresh(fileObject.get("time_to_refresh").getAsLong());
        }

        return assistFile;
    }

    public File getOnlineAssistDir() {
        return new File(FileUtils.getDownloadDirectory().getAbsoluteFile(), "assist/online");
    }

    public void clearOnlineAssist() {
        // Only the online keys are removed; the offline timestamp and the offline directory are
        // kept.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(KEY_ONLINE_ASSIST_PATH);
        editor.remove(KEY_ONLINE_ASSIST_TTR);
        editor.remove(KEY_ONLINE_ASSIST_TTL);
        editor.apply();
        FileUtils.deleteFilesRecursive(getOnlineAssistDir());
    }

    public void updateLastOfflineAssistDownload() {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong(KEY_OFFLINE_ASSIST_TS, new DateTime(DateTimeZone.UTC).getMillis());
        editor.apply();
    }

    /**
     * A fetch is needed when today's UTC file is absent, or when the stored download time falls on
     * a different UTC calendar day. With nothing stored, the default 0 maps to the epoch day, so
     * this also returns true.
     */
    public boolean needFetchNewOfflineAssistFile() {
        DateTime now = new DateTime(DateTimeZone.UTC);
        File offlineAssist = getOfflineAssistForDay(now);

        if (offlineAssist == null) {
            return true;
        }

        long offlineAssistExpiryTime = preferences.getLong(KEY_OFFLINE_ASSIST_TS, 0);
        DateTime expiryTime = new DateTime(offlineAssistExpiryTime, DateTimeZone.UTC);

        if (now.getDayOfMonth() == expiryTime.getDayOfMonth() &&
                now.getMonthOfYear() == expiryTime.getMonthOfYear() &&
                now.getYear() == expiryTime.getYear())
            return false;

        return true;
    }

    public File getOfflineAssistForDay(DateTime date) {
        if (date == null) {
            date = new DateTime(DateTimeZone.UTC);
        }

        // Year, month and day are formatted with %s and so carry no zero padding: month 3 yields
        // "3", not "03".
        String fileName = "<gps>-<mga>-<1>-<1>-<7>-<>-<%s>-<%s>-<%s>.ubx";
        fileName = String.format(fileName, date.getYear(), date.getMonthOfYear(), date.getDayOfMonth());

        File offlineAssistFile = new File(getOfflineAssistDir(), fileName);
        if (!offlineAssistFile.exists()) {
            return null;
        }

        return offlineAssistFile;
    }

    public File getOfflineAssistDir() {
        return new File(FileUtils.getDownloadDirectory().getAbsoluteFile(), "assist/offline");
    }
}
