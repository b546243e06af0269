/*
 * Shows a summary screen for a finished walk. It loads the walk's recorded locations off the main
 * thread and draws them on a Mapbox map as a coloured line with an end marker. It also fills in a
 * title, a description and stats, with the text chosen by the hour the walk ended. Pressing share
 * asks for storage permission. Once it is granted, the map is snapshotted, the whole content
 * layout is rendered to a bitmap and saved to the media store, and a dialog of share targets
 * opens. The saved image Uri survives recreation, so a later share reuses it instead of
 * snapshotting again.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.data.local.WalkData;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.fragment.dialog.ShareIntentDialog;
import com.torsatia.android.findsterduo.helper.intentshare.IntentShare;
import com.torsatia.android.findsterduo.helper.intentshare.TargetActivityManager;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.permissions.BasePermission;
import com.torsatia.android.findsterduo.permissions.StoragePermission;
import com.torsatia.android.findsterduo.ui.CircularMarkerView;
import com.torsatia.android.findsterduo.ui.layout.StatsLayout;
import com.torsatia.android.findsterduo.utils.FileUtils;
import com.torsatia.android.findsterduo.utils.HistoryPath;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.torsatia.android.findsterduo.utils.Tools;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.rey.material.widget.CheckBox;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.droidparts.annotation.inject.InjectDependency;
import org.droidparts.annotation.inject.InjectView;

public class ShareWalkActivity extends BaseActivity implements View.OnClickListener, SampleMapFragment.OnMapboxReadyCallback, BasePermission.Callback {

    private static final String TAG = "ShareWalkActivity";

    /**
     * Intent extra holding the serialized WalkData; onCreate closes the screen when it is absent.
     */
    private static final String EXTRA_WALK = "extra_walk";
    /**
     * Bundle key used to carry the saved share image Uri across recreation.
     */
    private static final String EXTRA_IMAGE_URL = "extra_walk_image_url";

    @InjectDependency
    HistoryEntryManager mHistoryEntryManager;

    @InjectView(id = R.id.share_walk_content_layout)
    RelativeLayout mContentLayout;

    @InjectView(id = R.id.share_walk_close, click = true)
    ImageView mCloseImage;

    @InjectView(id = R.id.share_walk_share_button_layout, click = true)
    LinearLayout mShareButton;

    @InjectView(id = R.id.share_walk_title)
    TextView mTitleTextView;

    @InjectView(id = R.id.share_walk_description)
    TextView mDescriptionTextView;

    @InjectView(id = R.id.share_walk_stats, click =  true)
    StatsLayout mStatsLayout;

    @InjectView(id = R.id.share_walk_checkbox)
    CheckBox mCheckBox;

    @InjectView(id = R.id.share_walk_share_pretext)
    TextView mSharePretextTextView;

    private MapboxMap mMapboxMap;
    private CircularMarkerView mCircularMarkerView;

    /**
     * Null until the first snapshot has been saved to the media store; once set, permissionGranted
     * skips the snapshot and goes straight to the share dialog.
     */
    private Uri mImageUri;
    /**
     * Kept only so onPause can dismiss it; it is cleared again when a share target is picked.
     */
    private ShareIntentDialog mShareIntentDialog;

    private WalkData mWalk;

    /**
     * The running history load, kept so onDestroy can cancel it; onPostExecute sets it back to
     * null when the load finishes.
     */
    private AsyncTask<Void, Void, HistoryPath> mCurrentOperation = null;

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.share_walk);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.share_walk);

        mWalk = (WalkData) intent.getSerializableExtra(EXTRA_WALK);

        // Finish if no walk info is present
        if (mWalk == null) {
            finish();
            return;
        }

        // Index 0 is the title and index 1 the description; passing false leaves out the social
        // suffix that only shared text carries.
        String[] message = getMessage(mWalk.getEndTs(), false);

        mTitleTextView.setText(message[0]);
        mDescriptionTextView.setText(message[1]);

        mSharePretextTextView.setText(String.format(Locale.US, ResourceUtils.getString(R.string.share_walk_pretext), mWalk.torsaTia().getNameWithSufix()));

        // The checkbox works as an opt-out: checking it stores false under the same key that start
        // checks, so later walks no longer open this screen.
        mCheckBox.setOnCheckedChangeListener((buttonView, isChecked) -> new Preferences().setCustomBooleanPreference("prefShowShareWalk", !isChecked));

        SampleMapFragment mapFragment = (SampleMapFragment)getSupportFragmentManager().findFragmentById(R.id.share_walk_map);
        // Everything else runs from the map callback: onMapReady loads the route, then draws it.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a Uri that has already been saved is kept; before the first share nothing is
        // stored.
        if (mImageUri != null) {
            outState.putString(EXTRA_IMAGE_URL, mImageUri.toString());
        }
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String imageUrl = savedInstanceState.getString(EXTRA_IMAGE_URL);
        // Restoring the Uri also puts the saved image back into the map image view, since no new
        // snapshot will be taken for it.
        if (imageUrl != null) {
            mImageUri = Uri.parse(imageUrl);
            ((ImageView) findViewById(R.id.share_walk_map_image)).setImageURI(mImageUri);
        }
    }

    @Override
    protected void onPause() {
        // Dismissed and dropped on pause; the next share press builds a fresh dialog.
        if (mShareIntentDialog != null) {
            mShareIntentDialog.dismiss();
            mShareIntentDialog = null;
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (mCurrentOperation != null) {
            // Cancelling with interrupt stops the background load, and a cancelled AsyncTask calls
            // onCancelled instead of onPostExecute, so drawRoute never runs on a destroyed screen.
            mCurrentOperation.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public boolean showUserLocation() {
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view == mCloseImage) {
            finish();

        } else if (view ==  mShareButton) {
            // The share flow continues in permissionGranted; a denial does nothing.
            new StoragePermission(this, this).requestPermission();
        }
    }

    @Override
    public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment mapFragment) {
        mMapboxMap = mapboxMap;
        mMapboxMap.getUiSettings().setLogoEnabled(false);
        // Caps zoom at 16 for the map's own camera moves.
        mMapboxMap.setMaxZoomPreference(16.0);

        int margin = (int) Tools.convertDpToPixel(12);
        int[] padding = mMapboxMap.getPadding();
        // Grows the existing padding by 12dp on the left, top and right and by 85dp at the bottom,
        // so camera fits leave extra room below the route. At 2 pixels per dp this adds 24px to
        // the sides and 170px at the bottom.
        mMapboxMap.setPadding(padding[0] + margin, padding[1] + margin, padding[2] + margin, (int) (padding[3] + Tools.convertDpToPixel(85)));

        processWalk();
    }

    private void processWalk() {

        mCurrentOperation = new AsyncTask<Void, Void, HistoryPath>() {
            @Override
            protected void onPreExecute() {
            }

            @Override
            protected HistoryPath doInBackground(Void... params) {
                // Runs on a worker thread; mWalk is only read here. It loads the device's entries
                // between the walk's start and end timestamps, then filters them.
                List<HistoryEntry> historyEntryList = mHistoryEntryManager.getEntriesBetween(mWalk.torsaTia(), mWalk.getStartTs(), mWalk.getEndTs());

                historyEntryList = SphericalUtil.filterEntries(historyEntryList);

                Log.d(TAG, "Walk Start: "+ mWalk.getStartTs() + ", Walk End: "+ mWalk.getEndTs() + ", Num entries: " + historyEntryList.size());
                if (mWalk.getStats() != null) {
                    Log.d(TAG, mWalk.getStats().toString());
                }

                // With no points, the path carries no segments, camera or marker; drawRoute then
                // only updates the stats.
                if (historyEntryList.isEmpty()) {
                    HistoryPath actualLocations = new HistoryPath(new ArrayList<>(), null, null);
                    actualLocations.setActivityData(mWalk.getStats());
                    return actualLocations;
                }

                final CameraUpdate cameraUpdate;

                // A single point cannot form bounds, so the camera is centred on it with a fixed
                // zoom instead.
                if (historyEntryList.size() == 1){
                    LL latLng = historyEntryList.get(0).getLocation();
                    cameraUpdate = CameraUpdateFactory.newLatLngZoom(new LatLng(latLng.getLatitude(), latLng.getLongitude()), 18.0);

                } else {
                    LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

                    for (HistoryEntry historyEntry: historyEntryList){
                        boundsBuilder.include(historyEntry.getLocation());
                    }

                    LatLngBounds bounds = boundsBuilder.build();
                    // Fits every entry with a 100-pixel margin around the bounds.
                    cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 100);
                }

                List<List<HistoryEntry>> segments = new ArrayList<>();
                // All entries go into one segment; drawRoute reads only this first one.
                segments.add(historyEntryList);
                // The last filtered entry is the walk's end position, used for the marker.
                HistoryEntry marker =  historyEntryList.get(historyEntryList.size() - 1);

                HistoryPath beaconLocations = new HistoryPath(segments, cameraUpdate, marker.getLocation());
                beaconLocations.setActivityData(mWalk.getStats());

                return beaconLocations;
            }

            @Override
            protected void onPostExecute(HistoryPath historyPath) {
                mCurrentOperation = null;
                // A null or cancelled result is logged and nothing is drawn.
                if (historyPath == null || isCancelled()) {
                    Log.e(TAG, "No History Path!");
                    return;
                }
                drawRoute(historyPath);
            }
        };

        // Execute on the shared thread pool
        mCurrentOperation.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void drawRoute(HistoryPath path) {
        // Stats are always updated first, even when the route is too short to draw.
        mStatsLayout.updateStats(path.getActivityData());

        List<List<HistoryEntry>> segments = path.getSegments();

        if (segments.isEmpty()) {
            Log.e(TAG, "Empty Segments");
            return;
        }

        List<HistoryEntry> entries = segments.get(0);

        // A line needs at least two points. With fewer, the map shows no route or marker and the
        // camera stays where it was.
        if (entries.size() < 2) {
            Log.e(TAG, "Empty entries");
            return;
        }

        List<LatLng> latLngList = new ArrayList<>();

        for (HistoryEntry historyEntry : entries) {
            latLngList.add(historyEntry.getLocation());
        }

        // Draws the route in the device's own colour, 5 pixels wide.
        mMapboxMap.addPolyline(new PolylineOptions()
                .addAll(latLngList)
                .color(mWalk.torsaTia().getColorInt())
                .width(5f));

        // Places the marker on the last entry, the same point chosen as the marker location in the
        // background step.
        mCircularMarkerView = CircularMarkerView.create(mMapboxMap, mWalk.torsaTia(), entries.get(entries.size() - 1).getLocation());

        // Moves to the camera computed in the background over 2000 ms.
        mMapboxMap.animateCamera(path.getCameraUpdate(), 2000);
    }

    @Override
    public void permissionGranted(String permission) {
        // The first press takes a snapshot; later presses reuse the saved image.
        if (mImageUri == null){
            createSnapshot();

        } else {
            showIntentDialog();
        }
    }

    @Override
    public void permissionDenied(String permission) {

    }

    private void createSnapshot() {
        if (mMapboxMap == null) {
            return;
        }
        // The snapshot bitmap is placed in the image view first, so that rendering mContentLayout
        // next captures the map picture together with the text and stats.
        mMapboxMap.snapshot(bitmap -> {
            ImageView imageView = findViewById(R.id.share_walk_map_image);
            imageView.setImageBitmap(bitmap);

            // Social text is used here, so the saved image's title and description match what gets
            // shared.
            String[] message = getMessage(mWalk.getEndTs(), true);

            Bitmap image = loadBitmapFromView(mContentLayout);

            try {
                // If the save fails, the error is logged and the screen closes without sharing.
                mImageUri = FileUtils.saveImageInMediaStore(getContentResolver(), image, message[0], message[1]);

                Log.d(TAG, "Image saved to: " + mImageUri.toString());

            } catch (Exception e) {
                Log.e(e);
                finish();
                return;
            }

            showIntentDialog();
        });
    }

    private void showIntentDialog() {
        mShareIntentDialog = new ShareIntentDialog();

        // The dialog lists targets for PNG images and calls back with the chosen app.
        mShareIntentDialog.show(getFragmentManager(), "image/png", appInfo -> {
            String[] message = getMessage(mWalk.getEndTs(), true);

            IntentShare intentShare = new IntentShare();
            intentShare.setTitle(message[0]);
            intentShare.setMessage(message[1]);
            intentShare.setImageUri(mImageUri);

            // Shares the title, the social description and the saved image Uri with the chosen
            // app.
            new TargetActivityManager().startTargetActivityIntent(this, appInfo, intentShare);

            // Records a walk share event, tagged with the chosen app's name.
            AnalyticsBuilder analyticBuilder = new AnalyticsBuilder("")
                    .setCategory("walk")
                    .setAction("share")
                    .setProperty("network", appInfo.getAppName());

            AnalyticsTrackers.getInstance().trackEvent(analyticBuilder.get());

            mShareIntentDialog = null;

            // The screen closes after one share; mShareIntentDialog is cleared first so onPause
            // has nothing to dismiss.
            finish();
        });
    }

    private Bitmap loadBitmapFromView(View v) {
        // Re-measures the view at exactly its current measured size and lays it out again at its
        // current position, so the bitmap matches what is on screen.
        v.measure(View.MeasureSpec.makeMeasureSpec(v.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(v.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getMeasuredWidth() + v.getLeft(), v.getMeasuredHeight() + v.getTop());

        // RGB_565 uses 2 bytes per pixel with no alpha; for example, 1080x1500 takes about 3.2 MB.
        Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.RGB_565);

        Canvas c = new Canvas(b);
        // Shifting by the negative scroll offset lines the visible content up with the bitmap's
        // origin.
        c.translate(-v.getScrollX(), -v.getScrollY());
        v.draw(c);

        return b;
    }

    /**
     * Picks a title and description by the end hour in the device's default time zone, with each
     * upper bound exclusive. For example, 13:40 gives hour 13, which fails the check against 12
     * but passes the one against 14, so the 12pm–2pm strings are used. Hours 22 and 23 fall
     * through to the last branch.
     */
    private String[] getMessage(Date time, boolean social) {
        Time t = new Time();
        t.set(time.getTime());

        String title;
        String description;

        if (t.hour < 5) {
            title = ResourceUtils.getString(R.string.walk_12am_5am_title);
            description = ResourceUtils.getString(R.string.walk_12am_5am_description);

        } else if (t.hour < 8) {
            title = ResourceUtils.getString(R.string.walk_5am_8am_title);
            description = ResourceUtils.getString(R.string.walk_5am_8am_description);

        } else if (t.hour < 11) {
            title = ResourceUtils.getString(R.string.walk_8am_11am_title);
            description = ResourceUtils.getString(R.string.walk_8am_11am_description);

        } else if (t.hour < 12) {
            title = ResourceUtils.getString(R.string.walk_11am_12pm_title);
            description = ResourceUtils.getString(R.string.walk_11am_12pm_description);

        } else if (t.hour < 14) {
            title = ResourceUtils.getString(R.string.walk_12pm_2pm_title);
            description = ResourceUtils.getString(R.string.walk_12pm_2pm_description);

        } else if (t.hour < 16) {
            title = ResourceUtils.getString(R.string.walk_2pm_4pm_title);
            description = ResourceUtils.getString(R.string.walk_2pm_4pm_description);

        } else if (t.hour < 17) {
            title = ResourceUtils.getString(R.string.walk_4pm_5pm_title);
            description = ResourceUtils.getString(R.string.walk_4pm_5pm_description);

        } else if (t.hour < 19) {
            title = ResourceUtils.getString(R.string.walk_5pm_7pm_title);
            description = ResourceUtils.getString(R.string.walk_5pm_7pm_description);

        } else if (t.hour < 21) {
            title = ResourceUtils.getString(R.string.walk_7pm_9pm_title);
            description = ResourceUtils.getString(R.string.walk_7pm_9pm_description);

        } else if (t.hour < 22) {
            title = ResourceUtils.getString(R.string.walk_9pm_10pm_title);
            description = ResourceUtils.getString(R.string.walk_9pm_10pm_description);

        } else {
            title = ResourceUtils.getString(R.string.walk_10pm_12am_title);
            description = ResourceUtils.getString(R.string.walk_10pm_12am_description);
        }

        // Social text adds a hashtag and a newline to the description only; the title never
        // changes.
        return new String[]{title, social ? description + " #WalkTrackerWorld \n" : description};
    }

    /**
     * Opens the screen only when every check passes; each failure is logged and the call returns
     * silently.
     */
    public static void start(BaseActivity activity, WalkData walk){
        Preferences preferences = new Preferences();

        // The user's opt-out from the screen's checkbox stops it here.
        if (!preferences.getCustomBooleanPreference("prefShowShareWalk")){
            Log.d(TAG, "Show dialog permission error");
            return;
        }

        if (walk == null || walk.getStartTs() == null || walk.getEndTs() == null) {
            Log.d(TAG, "Null walk data");
            return;
        }

        // Taking the absolute value makes the check independent of timestamp order. A walk of 45 s
        // gives 45000 ms, below the 60000 ms minimum, so it is skipped.
        long walkTime = Math.abs(walk.getStartTs().getTime() - walk.getEndTs().getTime());

        if (walkTime < 60000L){
            Log.d(TAG, "Show dialog time error - Walk time = " + walkTime);
            return;
        }

        // At least two locations are needed, matching what drawRoute needs to draw a line.
        if (walk.getNumLocations() < 2){
            Log.d(TAG, "Show dialog locations error - Num locations = " + walk.getNumLocations());
            return;
        }

        Intent intent = new Intent(activity, ShareWalkActivity.class);
        intent.putExtra(EXTRA_WALK, walk);

        activity.startActivity(intent);
    }

    /**
     * Skips every check in start; onCreate still closes the screen if the walk is null.
     */
    public static void startDebug(BaseActivity activity, WalkData walk) {
        Intent intent = new Intent(activity, ShareWalkActivity.class);
        intent.putExtra(EXTRA_WALK, walk);

        activity.startActivity(intent);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }
}
