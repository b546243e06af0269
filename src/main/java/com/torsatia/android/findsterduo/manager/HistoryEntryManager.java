/*
 * Stores and queries per-beacon location history entries. Live readings go through the long
 * addEntry overload, which adds the tracking mode from preferences and the connected hub's
 * battery, saves the entry and posts a new-entry event. Offline readings use the short overload,
 * which marks the entry as offline and takes its sync state from the caller, with no event.
 * Queries filter by beacon, by a "yyyy-MM-dd" date string or by a timestamp range, sorted
 * ascending by timestamp. deleteOldEntries prunes unsynced entries older than a cutoff.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;
import org.droidparts.persist.sql.stmt.Select;
import org.droidparts.persist.sql.stmt.Where;

public class HistoryEntryManager extends EntityManager<HistoryEntry> {

    private final String TAG = getClass().getSimpleName();

    public HistoryEntryManager(Context context) {
        super(HistoryEntry.class, context);
    }

    public HistoryEntry addEntry(Beacon beacon, LL location, int activity, LL findsterLocation, int findsterAccuracy, int signalStrength, int distance, int accuracy, boolean isGpsValid, LL guardianLocation, int guardianAccuracy, int batteryPercentage, int paws, boolean viaBluetooth, WalkData walkData) {
        Preferences preferences = new Preferences();
        // Any map environment other than CROWDED is stored as out-of-town tracking.
        boolean outOfTownTracking = preferences.getMapEnvironment() != Preferences.Environment.CROWDED;
        HistoryEntry historyEntry = new HistoryEntry(beacon);
        historyEntry.setViaBluetooth(viaBluetooth);
        historyEntry.setFromOffline(false);
        historyEntry.setLocation(location);
        historyEntry.setActivity(activity);
        historyEntry.setPaws(paws);
        historyEntry.setFindsterLocation(findsterLocation, findsterAccuracy);
        historyEntry.setGuardianLocation(guardianLocation, guardianAccuracy);
        historyEntry.setData(signalStrength, distance, accuracy, outOfTownTracking, isGpsValid);
        if (walkData != null) {
            historyEntry.setWalkUid(walkData.getUid());
        }

        // The hub manager is fetched from the injector on each call; with no connected hub the hub
        // battery is stored as null, while the passed battery percentage is still recorded.
        HubDataManager dataManager = Injector.getDependency(Injector.getApplicationContext(), HubDataManager.class);
        Hub hub = dataManager.getConnectedHub();
        historyEntry.setBattery(hub != null ? Integer.valueOf(hub.getBattery()) : null, batteryPercentage);
        super.create(historyEntry);
        EventBus.postEvent("trigger.event.app.location.new_entry", historyEntry);
        return historyEntry;
    }

    /**
     * Returns null for a missing beacon, a missing timestamp or a failed insert, so callers must
     * check the result.
     */
    public HistoryEntry addEntry(Beacon beacon, Date timestamp, int paws, int activity, boolean is_synced) {
        if (beacon == null) {
            Log.e(TAG, "Invalid beacon!");
            return null;
        }
        if (timestamp == null) {
            Log.e(TAG, "Invalid timestamp!");
            return null;
        }

        HistoryEntry historyEntry = new HistoryEntry(beacon, timestamp);
        historyEntry.setFromOffline(true);
        historyEntry.setPaws(paws);
        historyEntry.setActivity(activity);
        historyEntry.setSync(is_synced);
        return super.create(historyEntry) ? historyEntry : null;
    }

    public List<HistoryEntry> getHistory(Beacon beacon, Date date) {
        if (beacon == null || date == null) {
            return new ArrayList<>();
        }
        // The query compares the date column with this text, so the pattern has to match how that
        // column is filled; Locale.US keeps the digits Latin whatever the device locale.
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String dateString = dateFormatter.format(date);

        Where where = new Where("beacon", Is.EQUAL, beacon)
                .and("date", Is.EQUAL, dateString);

        final ArrayList<HistoryEntry> entries =
                readAll(select().where(where)
                        .orderBy("timestamp", true));
        return entries;
    }

    /**
     * Turns the day count into one calendar date, not a span: with daysBefore 3 on the 10th of a
     * month it returns only the entries dated the 7th.
     */
    public List<HistoryEntry> getAllEntries(Beacon beacon, int daysBefore) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysBefore * -1);
        return getAllEntries(beacon, calendar.getTime());
    }

    /**
     * Both filters are optional, so a null beacon and a null date return every entry; a null
     * result from readAll becomes an empty list.
     */
    public List<HistoryEntry> getAllEntries(Beacon beacon, Date date) {
        Select<HistoryEntry> stmt = select();

        if (beacon != null) {
            stmt.where("beacon", Is.EQUAL, beacon);
        }

        if (date != null) {
            String sdate = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
            stmt.where("date", Is.EQUAL, sdate);
        }

        stmt.orderBy("timestamp", true);
        ArrayList<HistoryEntry> entries = readAll(stmt);
        return entries == null ? new ArrayList<>() : entries;
    }

    public List<HistoryEntry> getEntriesBetween(Beacon beacon, Date initial, Date last) {
        // An inverted range returns an empty list. The range excludes its start and includes its
        // end, so an entry stamped exactly at initial is left out.
        if (beacon == null || initial == null || last == null || initial.after(last)) {
            return new ArrayList<>();
        }
        Where where = new Where("beacon", Is.EQUAL, beacon)
                .and("timestamp", Is.GREATER, initial)
                .and("timestamp", Is.LESS_OR_EQUAL, last);

        final ArrayList<HistoryEntry> entries =
                readAll(select().where(where).orderBy("timestamp", true));
        return entries;
    }

    /**
     * Returns at most limit of the oldest unsynced entries for the beacon, restricted to either
     * offline or live entries by the offline flag.
     */
    public List<HistoryEntry> getEntriesNotSynced(Beacon beacon, int limit, boolean offline) {
        final ArrayList<HistoryEntry> entries =
                readAll(select().where("beacon", Is.EQUAL, beacon)
                        .where("from_offline", Is.EQUAL, offline)
                        .where("sync", Is.EQUAL, false).orderBy("timestamp", true).limit(limit));
        return entries;
    }


    /**
     * A null cutoff falls back to DateUtils.getDate(-30). Only unsynced entries older than the
     * cutoff are removed, and the result is true when at least one row was deleted.
     */
    public boolean deleteOldEntries(Date date) {
        if (date == null) {
            date = DateUtils.getDate(-30);
        }
        Where where = new Where("sync", Is.EQUAL, false)
                .and("timestamp", Is.LESS, date);

        ArrayList<HistoryEntry> entries =
                readAll(select().where(where));

        return delete(entries) > 0;
    }

}
