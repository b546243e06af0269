/*
 * Shows one tracker's location history for a chosen day on a map, with the day's walking distance
 * and a longest-walk badge. Picking a day in the horizontal picker cancels running work,
 * optionally starts a remote fetch for that day, and always starts a background ProcessHistory
 * task that loads the day's stored entries, splits them into per-walk segments and computes camera
 * bounds. When the task finishes on the UI thread, drawRoute paints the segments, pins and
 * statistics. Live location events extend today's drawn path in place. mCurrentOperation and
 * mRemoteHistoryCall together decide when the toolbar progress may be hidden, so both must be
 * nulled once their work ends.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.ActivityData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.History;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.remote.RemoteHistoryLocation;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.helper.horizontalpicker.DatePickerListener;
import com.torsatia.android.findsterduo.helper.horizontalpicker.Day;
import com.torsatia.android.findsterduo.helper.horizontalpicker.HorizontalPicker;
import com.torsatia.android.findsterduo.interfaces.OnHistoryForDayLoadedListener;
import com.torsatia.android.findsterduo.interfaces.OnHistoryLoadedListener;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.ui.CircularMarkerView;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.HistoryPath;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.PolyUtil;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

import retrofit2.Call;

/**
 * Implements the picker, map and history-load callbacks itself, so every result for this screen
 * arrives back in this one instance.
 */
public class LiveHistoryActivity extends BaseActivity implements DatePickerListener, SampleMapFragment.OnMapboxReadyCallback,
        OnHistoryForDayLoadedListener, OnHistoryLoadedListener, View.OnClickListener {
    //region - FIELDs
    private static final String EXTRA_FINDSTER = "extra_history_findster";

    @InjectDependency
    HistoryManager mHistoryManager;

    @InjectDependency
    HistoryEntryManager mHistoryEntryManager;

    @InjectDependency
    ActivityDataManager mActivityManager;

    @InjectView(id = R.id.new_history_date_picker)
    HorizontalPicker mDatePickerView;

    @InjectView(id = R.id.new_history_low_power_banner)
    LinearLayout mLowPowerBanner;

    @InjectView(id = R.id.new_history_empty_layout)
    LinearLayout mEmptyLayout;

    @InjectView(id = R.id.new_history_not_synced_layout)
    LinearLayout mNotSyncedLayout;

    @InjectView(id = R.id.new_history_longest_walk)
    CardView mLongestWalkView;

    @InjectView(id = R.id.new_history_distance_value)
    TextView mDistanceValueTextView;

    @InjectView(id = R.id.new_history_low_power_help, click = true)
    ImageView mLowPowerHelp;

    @InjectView(id = R.id.new_history_findster_activity, click = true)
    TextView mFindsterActivityTextView;

    /**
     * Stays null until onMapReady; initialize and all drawing wait for that callback.
     */
    private MapboxMap mMapboxMap;
    private Beacon mBeacon;
    /**
     * Path currently drawn. ProcessHistory's constructor sets it to null, so live entries are
     * dropped while a recompute is pending and are picked up again by the redraw.
     */
    private HistoryPath mHistoryPath;
    private CircularMarkerView mCircularMarker;

    /**
     * Non-null only while a remote fetch for the selected day is in flight; both remote callbacks
     * and stopRequests reset it, and onPostExecute reads it to decide on hiding progress.
     */
    private Call<List<RemoteHistoryLocation>> mRemoteHistoryCall = null;
    /**
     * Running background computation for the selected day; at most one exists because
     * processHistory cancels the previous one first.
     */
    private ProcessHistory mCurrentOperation = null;
    /**
     * Set only after a day with stored history is chosen; drawRoute and the remote callbacks read
     * it without a null check.
     */
    private Day mDaySelected;

    /**
     * Avoid reprocessing data
     */
    private Long mActivityDidEnterBackgroundTs = null;
    /**
     * Set by onStop when it cancelled running work, so onStart loads the selected day again
     */
    private boolean mRequestsStoppedOnStop = false;
    //endregion

    //region - LIFECYCLE
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_history);
        changeTitle(ResourceUtils.getString(R.string.history));
        showBackButton();
        // The tracker comes only from the launch intent, as written by start; without it nothing
        // can load, so the screen closes before any view or map setup.
        mBeacon = (Beacon) getIntent().getSerializableExtra(EXTRA_FINDSTER);
        if (mBeacon == null) {
            finish();
            return;
        }

        // The title is set again now that the tracker name is known; the earlier generic title is
        // what shows if the activity finishes above.
        changeTitle(String.format("%s %s", mBeacon.getNameWithSufix(), ResourceUtils.getString(R.string.history)));
        mFindsterActivityTextView.setText(String.format(ResourceUtils.getString(R.string.history_distance_findster_activity),
                mBeacon.getNameWithSufix()));

        ((TextView) findViewById(R.id.new_history_longest_walk_message))
                .setText(String.format(Locale.US, ResourceUtils.getString(R.string.history_longest_walk),
                        mBeacon.getNameWithSufix()));

        SampleMapFragment mapFragment = (SampleMapFragment) getSupportFragmentManager().findFragmentById(R.id.new_history_map);
        // Map work is deferred to onMapReady, which calls initialize, so the picker and drawing
        // never run against a null map.
        mapFragment.getMapAsync(this);

        // Auto-selection is off; the initial day is chosen explicitly in initializeDatePicker.
        mDatePickerView
                .showHover(false)
                .showTodayButton(false)
                .showMonth(false)
                .setAutoSelect(false)
                .setListener(this)
                .init();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The tracker may have changed battery or mode while the screen was hidden, so the banner
        // is re-evaluated on every start.
        checkLowPowerBanner(mBeacon);

        //load the selected day again if onStop cancelled its work
        if (mDaySelected != null && mRequestsStoppedOnStop) {
            mRequestsStoppedOnStop = false;
            onDateSelected(mDaySelected);
        } else if (mDaySelected != null && mDaySelected.isToday() && mActivityDidEnterBackgroundTs != null
                && (System.currentTimeMillis() - mActivityDidEnterBackgroundTs) > 60000L) {
            //process the history again if we took too long
            // Only today's path can grow while hidden. Example: stopped at 10:00:00 and restarted
            // at 10:01:30 gives 90000 ms, over 60000, so the day is reprocessed; a past day is
            // reprocessed here only when its work was cancelled.
            processHistory(mDaySelected.getDate().toDate());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (isFinishing()) {
            // Requests are cancelled here only when finishing; a plain pause keeps them running
            // and onStop cancels them later.
            stopRequests();
        }
    }

    @Override
    protected void onStop() {
        // Cancelling here means a running task will not deliver its drawing; onStart then loads
        // the selected day again.
        mRequestsStoppedOnStop = mCurrentOperation != null || mRemoteHistoryCall != null;
        stopRequests();
        // Read by onStart to measure how long the screen was hidden.
        mActivityDidEnterBackgroundTs = System.currentTimeMillis();
        super.onStop();
    }
    //endregion

    //region - ACTIVITY
    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.history);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean showUserLocation() {
        return false;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onClick(View v) {
        // The injected views registered with click=true route here, so they are told apart by
        // identity.
        if (v == mLowPowerHelp) {
            ShowDialogUtil.showOkDialog(this, R.string.low_power_mode, R.string.low_power_mode_description, R.string.button_got_it);
        } else if (v == mFindsterActivityTextView) {
            FindsterStatsActivity.start(this, mBeacon);
        }
    }
    //endregion

    //region - MAPBOX
    @Override
    public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment fragment) {
        mMapboxMap = mapboxMap;
        LL phoneLatLng = PhoneController.instance().getLocation();
        // The camera moves to the phone only when its location is valid; otherwise the map keeps
        // its default view until a route is drawn.
        if (MapUtils.isLLValid(phoneLatLng)) {
            mMapboxMap.animateCamera(CameraUpdateFactory
                    .newLatLngZoom(new LatLng(phoneLatLng.getLatitude(), phoneLatLng.getLongitude()), 15.0), 2000);
        }

        initialize();
    }
    //endregion

    //region - DAY PICKER
    @Override
    public synchronized void onDateSelected(Day day) {
        // Days without stored data only show a toast and leave the current selection and drawing
        // untouched.
        if (day.hasData()) {
            // Earlier work is cancelled before the new day is chosen, so a late result for a
            // previous day cannot be drawn over this one.
            stopRequests();
            History history = mHistoryManager.getHistoryForDay(mBeacon, day.getDate().toDate());
            // If no History record exists for a day marked as having data, the tap is ignored and
            // mDaySelected keeps its old value.
            if (history == null) {
                return;
            }

            mDaySelected = day;
            mNotSyncedLayout.setVisibility(View.GONE);
            if (!history.isUpdated()) {
                // A remote fetch starts only when the stored history is not marked updated. Local
                // processing below still starts at once, so cached points show first and the fetch
                // result triggers a second pass.
                mRemoteHistoryCall = RestClient.instance().getHistoryForDay(mBeacon, this, day.getDate().toDate());
            }

            processHistory(day.getDate().toDate());
        } else {
            Toast.makeText(this, "No history for the day you've selected.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onHistoryForDayLoadedSuccess(List<HistoryEntry> historyList) {
        mRemoteHistoryCall = null;
        runOnUiThread(() -> {
            //avoid hiding the progress in case is still processing
            if (!historyList.isEmpty() || mCurrentOperation != null) {
                // Reprocessing starts when the server returned entries, or when a local task is
                // still running; processHistory cancels that task and starts a fresh one.
                processHistory(mDaySelected.getDate().toDate());
            } else {
                // With no new entries and no task running, nothing else will hide the progress.
                hideToolbarProgress();
            }
        });
    }

    @Override
    public void onHistoryForDayLoadedError(com.torsatia.android.findsterduo.network.Error error) {
        mRemoteHistoryCall = null;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The not-synced notice is shown only for a past day that failed for lack of
                // connection; today's missing data can still arrive live.
                if (!mDaySelected.isToday() && error == com.torsatia.android.findsterduo.network.Error.NO_CONNECTION) {
                    mNotSyncedLayout.setVisibility(View.VISIBLE);
                }
                //avoid hiding the progress while the location is loading
                if (mCurrentOperation == null) {
                    hideToolbarProgress();
                }
            }
        });
    }
    //endregion

    //region - HISTORY
    @Override
    public void onHistoryLoadedSuccess(List<HistoryEntry> historyList, int days) {
        //we're not using this
    }

    @Override
    public void onHistoryLoadedSuccess(List<History> historyList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The progress shown by initialize for the statistics request is hidden whatever
                // the result.
                hideToolbarProgress();
            }
        });
        //if there is any history value update the activity's views
        Date minDate = DateUtils.getDate(-mDatePickerView.getNumDays());
        for (History history : historyList) {
            // The first newer record is enough: initialize is posted once to the UI thread and the
            // loop stops. If none is newer, the empty layout stays.
            if (history.getDate().compareTo(minDate) > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        initialize();
                    }
                });
                break;
            }
        }
    }

    @Override
    public void onHistoryLoadedError(com.torsatia.android.findsterduo.network.Error error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                hideToolbarProgress();
            }
        });
    }
    //endregion

    //region - EVENTS
    //region - BEACON SUBSCRIBER
    @ReceiveEvents(name = {"trigger.event.findster.deleted",
            "trigger.event.findster.data_updated", "trigger.event.findster.info_updated"})
    private void onFindsterChanged(String eventType, Beacon beacon) {
        // Events for other trackers are ignored.
        if (!mBeacon.equals(beacon)) {
            return;
        }

        if ("trigger.event.findster.deleted".equals(eventType)) {
            finish();
        } else if ("trigger.event.findster.data_updated".equals(eventType)) {
            checkLowPowerBanner(beacon);
        }

        // The stored tracker is replaced by the event's copy in every case, including deletion, so
        // later banner checks and drawing use fresh values.
        mBeacon = beacon;
    }
    //endregion

    //region - HISTORY SUBSCRIBER
    @ReceiveEvents(name = {"trigger.event.app.location.new_entry"})
    private void onNewHistoryEntry(String eventType, HistoryEntry historyEntry) {
        // Only entries for this tracker are used, and only while today is selected, because only
        // today's path can grow.
        if (historyEntry == null || !mBeacon.equals(historyEntry.getBeacon())) {
            return;
        }
        if (mDaySelected == null || !mDaySelected.isToday()) {
            return;
        }
        // A blank path for today is created only when nothing was drawn and no task is pending; a
        // pending task's result will contain this entry anyway.
        if (mHistoryPath == null && (mCurrentOperation == null || mCurrentOperation.getStatus() == AsyncTask.Status.FINISHED)) {
            mHistoryPath = new HistoryPath(new ArrayList<List<HistoryEntry>>(), null, null, new Date());
        }

        if (mHistoryPath == null) {
            return;
        }
        HistoryEntry lastHistoryEntry = mHistoryPath.getLastHistoryEntry(historyEntry.getWalkUid());
        // The entry is appended only when the path already holds an earlier entry of the same
        // walk, the entry has a location, and SphericalUtil.checkJump does not report a jump from
        // that earlier entry.
        if (lastHistoryEntry == null || historyEntry.getLocation() == null || SphericalUtil.checkJump(lastHistoryEntry, historyEntry)) {
            return;
        }
        mHistoryPath.appendLocation(historyEntry);
        // setCamera is false, but drawRoute still re-centres on the pin when today is selected and
        // the tracker is in tracking mode, or when the path has no camera update.
        drawRoute(mHistoryPath, false);
    }
    //endregion

    @ReceiveEvents(name = {"trigger.event.notification.device_disconnected", "trigger.event.notification.device_connected"})
    private void onFindsterConnectivityChanged(String eventType, Beacon beacon) {
        // Only the currently drawn pin's tracker is updated; for any other tracker mBeacon is left
        // as it was.
        if (mCircularMarker != null && beacon.equals(mCircularMarker.getBeacon())) {
            mCircularMarker.updatePin(beacon);
            mBeacon = beacon;
        }
    }

    //endregion

    //region - DATA
    private void initialize() {
        // Picks the newest day with stored data; hasDays is false when no offered day has data.
        boolean hasDays = initializeDatePicker();
        mEmptyLayout.setVisibility(hasDays ? View.GONE : View.VISIBLE);

        // Distance resets to zero and the longest-walk card is hidden until a route is drawn.
        setStatistics(null);

        if (!hasDays) {
            showToolbarProgress();
            // With no local history, statistics for 10 past days are requested;
            // onHistoryLoadedSuccess re-runs initialize when that brings in recent records.
            RestClient.instance().getStatisticsForPastDays(mBeacon, 10, this);
        }
    }

    private void checkLowPowerBanner(Beacon beacon) {
        // All four conditions must hold. Example: with the preference set to always enable,
        // connected and in tracking mode, battery 30 shows the banner and 31 hides it.
        if (new Preferences().getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE && beacon.isConnected()
                && beacon.isTrackingMode() && beacon.getBattery() <= 30) {
            mLowPowerBanner.setVisibility(View.VISIBLE);
        } else {
            mLowPowerBanner.setVisibility(View.GONE);
        }
    }

    private boolean initializeDatePicker() {
        boolean hasDays = false;
        // The returned list is ordered so its end holds the most recent day, which the backward
        // scan below relies on.
        final ArrayList<Day> historyDays = mHistoryManager.generateHistoryDays(mBeacon, 7, 30, true);
        mDatePickerView.setDays(historyDays);

        // Scanning from the end selects the most recent day with data, and only that one, because
        // the loop breaks after the first match.
        for (int i = historyDays.size() - 1; i >= 0; -- i) {
            Day day = historyDays.get(i);
            if (!day.hasData()) {
                continue;
            }

            hasDays = true;
            mDatePickerView.selectItem(i, day.getDate());
            break;
        }

        return hasDays;
    }

    private void setStatistics(ActivityData activityData) {
        // The distance is cut to a whole number before formatting. Example: 1234.7 becomes 1234,
        // and a null record gives 0.
        double distance = activityData != null ? activityData.getDistance().intValue() : 0;
        String distanceFormatted = MapUtils.formatDistance(distance);
        String distanceUnit = MapUtils.formatDistanceUnit(distance).toLowerCase();
        mDistanceValueTextView.setText(" " + distanceFormatted + " " + distanceUnit);
        // Always hidden here; drawRoute shows it again after this call when the day matches the
        // longest walk.
        mLongestWalkView.setVisibility(View.INVISIBLE);
    }

    private void processHistory(Date date) {
        if (mCurrentOperation != null) {
            // The old task is cancelled, so its result is not drawn over the new day.
            mCurrentOperation.cancel(true);
        }

        // Creating the task clears mHistoryPath, which makes live entries wait for this result.
        mCurrentOperation = new ProcessHistory(this, mBeacon);
        // The thread-pool executor is used so this work does not queue behind other AsyncTasks on
        // the default serial executor.
        mCurrentOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, date);
    }

    private void drawRoute(final HistoryPath historyPath, boolean setCamera) {
        // Everything is cleared first, so each call redraws all segments, markers and the pin from
        // scratch.
        clearMap();

        mHistoryPath = historyPath;

        final List<List<HistoryEntry>> segments = mHistoryPath.getSegments();
        final Preferences preferences = new Preferences();
        HistoryEntry lastHistoryEntry = null;

        int totalSegments = segments.size();
        int segmentsLeft = totalSegments;
        float weight = 0;
        // i and segmentsLeft move in step, so totalSegments - segmentsLeft equals i.
        for (int i = 0; i < totalSegments; ++ i, segmentsLeft --) {
            int color;
            if (preferences.getMapType() ==  Preferences.MapType.NORMAL) {
                // On the normal map, later segments get darker. Example with 4 segments: the
                // weights are 0, 0.125, 0.25 and 0.375, so the first segment keeps the tracker
                // colour.
                weight = (totalSegments - segmentsLeft) / (totalSegments * 2f);
                color = ColorUtils.darker(mBeacon.getColorInt(), weight);
            } else {
                // On other map types, earlier segments get lighter. Example with 4 segments: the
                // weights are 0.375, 0.25, 0.125 and 0, so the newest segment keeps the tracker
                // colour.
                weight = (totalSegments - i - 1) / (totalSegments * 2f);
                color = ColorUtils.lighter(mBeacon.getColorInt(), weight);
            }

            List<HistoryEntry> segment = segments.get(i);
            addLine(segment, color, 1.0f);

            // Only segments with at least two entries get markers and count as last. A start
            // marker goes on each; an end marker goes on every segment but the final one, where
            // the circular pin stands instead.
            if (segment.size() > 1) {
                HistoryEntry firstEntry = segment.get(0);
                lastHistoryEntry = segment.get(segment.size() - 1);
                addMarker(firstEntry, color);
                if (i < segments.size() - 1) {
                    addMarker(lastHistoryEntry, color);
                }
            }
        }

        LL pinLatLng;
        if (lastHistoryEntry == null) {
            // Without any drawn segment, the pin falls back to the tracker's own stored location.
            mCircularMarker = CircularMarkerView.create(mMapboxMap, mBeacon, mBeacon.getLocation());
            pinLatLng = mBeacon.getLocation();
        } else {
            mCircularMarker = CircularMarkerView.create(mMapboxMap, mBeacon, lastHistoryEntry.getLocation());
            pinLatLng = lastHistoryEntry.getLocation();
        }

        // Today in tracking mode, or with no bounds computed, the camera zooms to the pin at level
        // 17. Otherwise it fits the whole route, but only when the caller asked for it.
        if ((mDaySelected.isToday() && mBeacon.isTrackingMode()) || historyPath.getCameraUpdate() == null) {
            mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngZoom(pinLatLng, 17.0), 2000);
        } else if (setCamera) {
            mMapboxMap.animateCamera(historyPath.getCameraUpdate(), 2000);
        }

        // Statistics come from the stored activity record for the path's date, not from the drawn
        // points.
        ActivityData activityData = mActivityManager.getActivityForDay(mBeacon, historyPath.getDate());
        setStatistics(activityData);

        ActivityData longestWalkData = mActivityManager.getLongestWalkData(mBeacon);
        if (activityData != null && longestWalkData != null) {
            // The badge is shown when the day's record and the longest-walk record have the same
            // date string.
            if (activityData.getDateString().equals(longestWalkData.getDateString())) {
                mLongestWalkView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void addLine(List<HistoryEntry> geofencePoints, int color, float alpha) {
        // A single point cannot form a line, so segments shorter than two entries draw nothing.
        if (geofencePoints.size() < 2) {
            return;
        }

        List<LatLng> latLngs = new ArrayList<>();
        for (HistoryEntry historyEntry : geofencePoints) {
            latLngs.add(historyEntry.getLocation());
        }

        // The points are passed through PolyUtil.simplify with tolerance 10.0 before drawing, to
        // reduce how many points the polyline carries.
        latLngs = PolyUtil.simplify(latLngs, 10.0);
        mMapboxMap.addPolyline(new PolylineOptions()
                .addAll(latLngs)
                .color(color)
                .alpha(alpha)
                .width(5));
    }

    private void addMarker(HistoryEntry point, int color) {
        if (point == null) {
            return;
        }

        // The fence_edge drawable is rendered at size 40 and given a border of width 4 in the
        // segment's colour, so markers match their line.
        Bitmap marker = ResourceUtils.resourceToBitmap(R.drawable.fence_edge, 40);
        marker = ResourceUtils.getBitmapWithBorder(marker, color, 4);
        MarkerOptions markerOptions = new MarkerOptions()
                .position(point.getLocation())
                .icon(IconFactory.getInstance(Injector.getApplicationContext()).fromBitmap(marker));
        mMapboxMap.addMarker(markerOptions);
    }

    private void clearMap() {
        // The map may still be null if a result arrives before onMapReady.
        if (mMapboxMap != null) {
            mMapboxMap.clear();
        }
    }

    private void stopRequests() {
        if (mCurrentOperation != null) {
            mCurrentOperation.cancel(true);
            // Both handles are nulled, so the progress checks in later callbacks no longer see the
            // cancelled work as pending.
            mCurrentOperation = null;
        }

        if (mRemoteHistoryCall != null) {
            mRemoteHistoryCall.cancel();
            mRemoteHistoryCall = null;
        }
    }
    //endregion

    //region - AsyncTask
    private static class ProcessHistory extends AsyncTask<Date, Void, HistoryPath> {
        /**
         * The weak reference lets the activity be collected while the task runs; every step
         * re-reads it and skips work once it is gone.
         */
        private WeakReference<LiveHistoryActivity> weakReference;
        /**
         * The tracker is fixed when the task is created; later changes to mBeacon do not affect
         * this run.
         */
        private Beacon beacon;

        ProcessHistory(LiveHistoryActivity activity, Beacon beacon) {
            this.weakReference = new WeakReference<>(activity);
            this.beacon = beacon;
            activity.mHistoryPath = null;
        }

        @Override
        protected void onPreExecute() {
            LiveHistoryActivity activity = weakReference.get();
            // Progress is shown only for an activity that is still alive and not finishing.
            if (activity != null && !activity.isFinishing()) {
                activity.showToolbarProgress();
            }
        }

        @Override
        protected HistoryPath doInBackground(Date... args) {
            LiveHistoryActivity activity = weakReference.get();
            if (activity == null || args == null || args.length == 0) {
                return null;
            } else {
                // Runs off the UI thread: it reads the stored entries for the day, filters them
                // with SphericalUtil, then groups them by walk.
                List<HistoryEntry> allEntries = activity.mHistoryEntryManager.getHistory(beacon, args[0]);
                allEntries = SphericalUtil.filterEntries(allEntries);
                List<List<HistoryEntry>> segments = segmentEntriesByWalk(allEntries);

                if (segments.isEmpty()) {
                    // Nothing drawable remains after grouping: the path is empty and carries no
                    // camera update, which makes onPostExecute show only statistics.
                    return new HistoryPath(new ArrayList<List<HistoryEntry>>(), null, null, args[0]);
                }

                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                for (List<HistoryEntry> segment : segments) {
                    for (HistoryEntry point : segment) {
                        builder.include(point.getLocation());
                    }
                }

                // The bounds cover every point of every segment, with padding 100, so fitting the
                // camera shows the whole route.
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(builder.build(), 100);
                // The last location comes from the filtered list, so it may belong to an entry
                // that was left out of every segment.
                return new HistoryPath(segments, cameraUpdate, allEntries.get(allEntries.size() - 1).getLocation(), args[0]);
            }
        }

        @Override
        protected void onPostExecute(HistoryPath historyPath) {
            LiveHistoryActivity activity = weakReference.get();
            if (activity != null && !activity.isFinishing()) {
                // Cleared first, so the progress checks in the remote callbacks see no local work
                // pending.
                activity.mCurrentOperation = null;
                //only hide the progress if there isn't a network request processing as well
                if (activity.mRemoteHistoryCall == null) {
                    activity.hideToolbarProgress();
                }
                activity.clearMap();

                // A missing or cancelled result clears the map and zeroes the distance instead of
                // drawing.
                if (historyPath == null || isCancelled()) {
                    activity.setStatistics(null);
                } else if (!historyPath.getSegments().isEmpty()) {
                    activity.drawRoute(historyPath, true);
                } else {
                    // With no drawable segments, the map stays cleared and only the day's stored
                    // statistics are shown.
                    activity.setStatistics(activity.mActivityManager.getActivityForDay(beacon, historyPath.getDate()));
                }
            }
        }

        private List<List<HistoryEntry>> segmentEntriesByWalk(List<HistoryEntry> allEntries) {
            if (allEntries.isEmpty()) {
                return new ArrayList<>();
            }

            // Entries are split wherever the walk uid changes, and segments with a single entry
            // are dropped. Example: uids A,A,B,C,C,C give [A,A] and [C,C,C], while B is dropped.
            String previousUid = allEntries.get(0).getWalkUid();
            List<HistoryEntry> segment = new ArrayList<>();
            List<List<HistoryEntry>> segments = new ArrayList<>();

            for (int i = 0; i < allEntries.size(); ++ i) {
                HistoryEntry historyEntry = allEntries.get(i);
                // A null uid never matches anything, so each entry with no walk uid starts its own
                // one-entry segment and is later dropped.
                if (previousUid == null || !previousUid.equals(historyEntry.getWalkUid())) {
                    if (segment.size() > 1) { segments.add(segment); }
                    segment = new ArrayList<>();
                    segment.add(historyEntry);
                    previousUid = historyEntry.getWalkUid();
                } else {
                    segment.add(historyEntry);
                }
            }

            if (segment.size() > 1) {
                segments.add(segment);
            }
            return segments;
        }

        private List<List<HistoryEntry>> segmentEntries(List<HistoryEntry> allEntries) {
            if (allEntries.isEmpty()) {
                return new ArrayList<>();
            }

            List<List<HistoryEntry>> segments = new ArrayList<>();
            List<HistoryEntry> segment = new ArrayList<>();
            HistoryEntry previousEntry = allEntries.get(0);
            segment.add(previousEntry);
            for (int i = 1; i < allEntries.size(); ++ i) {
                HistoryEntry historyEntry = allEntries.get(i);

                // The absolute difference makes the split independent of list order. A gap of
                // 600000 ms (ten minutes) or more closes the current segment.
                long diff = Math.abs(previousEntry.getTimestamp().getTime() - historyEntry.getTimestamp().getTime());
                if (diff < 600000.0) {
                    segment.add(historyEntry);
                } else {
                    if (!segment.isEmpty()) {
                        segments.add(segment);
                    }
                    segment = new ArrayList<>();
                }
                previousEntry = historyEntry;
            }

            if (!segment.isEmpty()) {
                segments.add(segment);
            }

            return segments;
        }
    }
    //endregion

    //region PUBLIC API
    public static void start(Context context, Beacon beacon) {
        // A null context or tracker starts nothing; the tracker travels as a Serializable extra,
        // which onCreate requires.
        if (context != null && beacon != null) {
            Intent intent = new Intent(context, LiveHistoryActivity.class);
            intent.putExtra(EXTRA_FINDSTER, beacon);
            context.startActivity(intent);
        }
    }
    //endregion

    private void setHomeMarker() {
        Preferences preferences = new Preferences();
        // The home marker and circle are drawn only when a home location is both set and enabled.
        if (preferences.hasHomeLocationSet() && preferences.isHomeLocationEnable()) {
            Bitmap homeMagicon = BitmapFactory.decodeResource(getResources(), R.drawable.home_marker);
            MarkerOptions homeMarker = new MarkerOptions()
                    .position(preferences.getHomeLocation())
                    .icon(IconFactory.getInstance(Injector.getApplicationContext()).fromBitmap(homeMagicon));
            mMapboxMap.addMarker(homeMarker);
            // The decoded bitmap is recycled once the marker has been added.
            homeMagicon.recycle();

            PolygonOptions polygonOptions = new PolygonOptions();
            // The circle is approximated as a polygon of points around the home location at the
            // home radius, drawn at 0.3 alpha.
            polygonOptions.addAll(CircularFenceHelper.getCirclePoints(preferences.getHomeLocation(), preferences.getHomeRadius()));
            polygonOptions.strokeColor(ColorUtils.colorToInt("#FB9886"));
            polygonOptions.fillColor(ColorUtils.colorToInt("#FB9886"));
            polygonOptions.alpha(0.3f);
            mMapboxMap.addPolygon(polygonOptions);
        }
    }
}
