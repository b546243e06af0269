package com.torsatia.android.findsterduo.task.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import org.droidparts.Injector;

/**
 * Activity sync prefs
 */
public class ActivitySyncPrefs
{
    /**
     * Keys combine a prefix, the device UID and the start address, so each log range of each
     * device resumes on its own.
     */
    private SharedPreferences prefs;

    // prefix for number of bytes synced
    private final String BYTES_SYNCED_PREFIX = "total_bytes";
    // prefix for data of bytes synced
    private final String DATA_SYNCED_PREFIX = "data_bytes";

    public ActivitySyncPrefs()
    {
        prefs = Injector.getApplicationContext().getSharedPreferences("activity_sync_prefs",
                Context.MODE_PRIVATE);
    }

    /**
     * Check if sync should resume
     *
     * @param uuid Device UID
     * @param startAddress Start address of logs
     * @return Resume
     */
    public boolean shouldResume(String uuid, int startAddress)
    {
        // A stored count of zero or a missing entry both mean there is nothing to resume.
        return prefs.getInt(BYTES_SYNCED_PREFIX + uuid + startAddress, 0) > 0;
    }

    /**
     * Get data synced so far
     *
     * @param uuid Device UID
     * @param startAddress Start address of logs
     * @return Data
     */
    public byte[] getDataSynced(String uuid, int startAddress)
    {
        String data = prefs.getString(DATA_SYNCED_PREFIX + uuid + startAddress, null);

        if (data != null)
        {
            // Must use the same URL_SAFE | NO_WRAP flags as setResume, or the stored text will not
            // decode back to the same bytes.
            return Base64.decode(data, Base64.URL_SAFE | Base64.NO_WRAP);
        }

        // An empty array, never null, when no data was stored, so callers can use the result
        // without a null check.
        return new byte[0];
    }

    /**
     * Get number of bytes synced so far
     *
     * @param uuid Device UID
     * @param startAddress Start address of logs
     * @return Number of bytes
     */
    public int getBytesSynced(String uuid, int startAddress)
    {
        return prefs.getInt(BYTES_SYNCED_PREFIX + uuid + startAddress, 0);
    }

    /**
     * Set data for resume
     *
     * @param uuid Device UID
     * @param startAddress Start address of logs
     * @param data Data
     * @param size Number of bytes synced
     */
    public void setResume(String uuid, int startAddress, byte[] data, int size)
    {
        SharedPreferences.Editor editor = prefs.edit();
        // The count is stored apart from the data and is not checked against data.length; callers
        // keep the two consistent.
        editor.putInt(BYTES_SYNCED_PREFIX + uuid + startAddress, size);
        editor.putString(DATA_SYNCED_PREFIX + uuid + startAddress, Base64.encodeToString(data,
                Base64.URL_SAFE | Base64.NO_WRAP));
        // apply() writes in the background, so a crash right after may lose this checkpoint; both
        // keys go in one edit so they change together.
        editor.apply();
    }

    /**
     * Reset data from resume (successfully synced)
     *
     * @param uuid Device UID
     * @param startAddress Start address of logs
     */
    public void reset(String uuid, int startAddress)
    {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(BYTES_SYNCED_PREFIX + uuid + startAddress);
        editor.remove(DATA_SYNCED_PREFIX + uuid + startAddress);
        // Both keys are removed in one edit so shouldResume and getDataSynced never disagree after
        // a reset.
        editor.apply();
    }
}
