/*
 * Downloads a rectangular map area for offline use through the Mapbox OfflineManager and reports
 * start, progress, completion and failure to an optional listener. The center-based overload turns
 * a center point and a distance into bounds at zooms 14 to 18, while the bounds overload takes the
 * caller's zooms; both go through the private method. That method stores the region name and
 * map-type ordinal as JSON metadata, builds a tile-pyramid definition from the preferred map
 * style, and asks the manager to create the region. Once created, the region is kept in a field
 * that error() later deletes and clears. An observer is then attached and the region is set
 * active.
 */
package com.torsatia.android.findsterduo.ui;

import android.content.Context;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.interfaces.OnOfflineRegionDownloadListener;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;

import org.json.JSONObject;

public class OfflineRegionDownloadUtil {

    /**
     * Charset used to turn the metadata JSON text into the bytes stored with the region.
     */
    public static final String JSON_CHARSET = "UTF-8";

    /**
     * Metadata key holding the caller-supplied region name.
     */
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";

    /**
     * Metadata key holding the ordinal of the preferred map type at download time, so any reader
     * must decode it with the same enum order.
     */
    public static final String JSON_FIELD_MAP_TYPE = "FIELD_MAP_TYPE";

    public static final String JSON_FIELD_REGION_SIZE = "FIELD_REGION_SIZE";

    protected final String TAG = getClass().getSimpleName();

    private OfflineManager offlineManager;

    /**
     * Region from the latest successful creation, shared with error(); error() reports a failure
     * only while this is non-null and then clears it, so after the first failure later observer
     * errors are not passed on.
     */
    private OfflineRegion offlineRegion;

    /**
     * May be null; every use below checks for null before calling it.
     */
    private OnOfflineRegionDownloadListener callback;

    public OfflineRegionDownloadUtil(Context context, OnOfflineRegionDownloadListener callback) {
        this.callback = callback;
        this.offlineManager = OfflineManager.getInstance(context);
    }

    /**
     * Center-based entry: the bounding box is derived from center and mapSize, and the zoom range
     * is fixed at 14 to 18.
     */
    public void downloadRegion(String regionName, LL center, double mapSize, float pixelRatio) {
        double minZoom = 14;
        double maxZoom = 18;

        // Headings 315 and 135 put the corners northwest and southeast of center, so mapSize is
        // the half-diagonal, not the half-width; for example, a mapSize of 1000 gives a square
        // about 1414 units on a side.
        LL corner1 = SphericalUtil.computeOffset(center, mapSize, 315.0);
        LL corner2 = SphericalUtil.computeOffset(center, mapSize, 135.0);

        // Including both opposite corners yields the box spanning them.
        LatLngBounds bounds = new LatLngBounds.Builder()
                .include(new LatLng(corner1.getLatitude(), corner1.getLongitude()))
                .include(new LatLng(corner2.getLatitude(), corner2.getLongitude()))
                .build();

        downloadRegion(regionName, bounds, minZoom, maxZoom, pixelRatio, false);
    }

    /**
     * Bounds-based entry: the caller chooses both the area and the zoom range.
     */
    public void downloadRegion(String regionName,
                               LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio) {
        downloadRegion(regionName, bounds, minZoom, maxZoom, pixelRatio, true);
    }

    private void downloadRegion(String regionName,
            LatLngBounds bounds, double minZoom, double maxZoom, float pixelRatio, boolean forceRegenerate) {

        // The map type read here supplies both the ordinal stored in the metadata and the style
        // URL in the region definition.
        Preferences preferences = new Preferences();

        // Set the region metadata
        byte[] regionMetadata = null;

        // If encoding throws, the failure is only logged, regionMetadata stays null, and the
        // region is still created without metadata.
        try {
            JSONObject jsonObject = new JSONObject();

            jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
            jsonObject.put(JSON_FIELD_MAP_TYPE, preferences.getMapType().ordinal());

            byte[] json = jsonObject.toString().getBytes(JSON_CHARSET);
            regionMetadata = json;
        } catch (Exception e) {
            Log.d(TAG, "Failed to encode metadata: " + e.getMessage());
        }

        // Create the region definition for downloading
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                preferences.getMapType().getMapboxStyle(),
                bounds, minZoom,
                maxZoom, pixelRatio);

        Log.d(TAG, "Map Type: " + preferences.getMapType() + ", " +
                "Bounds: " + bounds.toString() + ", " +
                "Min Zoom: " + minZoom + ", " +
                "Max Zoom: " + maxZoom);

        // Start the offlineManager download process
        offlineManager.createOfflineRegion(
                definition,
                regionMetadata,
                new OfflineManager.CreateOfflineRegionCallback() {
                    @Override
                    public void onCreate(OfflineRegion offlineRegion) {
                        // Kept so error() can delete this region if the download later fails.
                        OfflineRegionDownloadUtil.this.offlineRegion = offlineRegion;

                        if (callback != null) callback.onDownloadStarted();
                        Log.d(TAG, "Start Download Region");
                        AnalyticsTrackers.getInstance().trackEvent(
                                "offline_region", "download", "start");

                        // Attached before the region is made active at the end of this callback,
                        // so the observer is already in place when downloading begins.
                        offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                            @Override
                            public void onStatusChanged(OfflineRegionStatus status) {
                                // Compute a percentage
                                double percentage = status.getRequiredResourceCount() >= 0
                                        ? (100.0 * status.getCompletedResourceCount() / status.getRequiredResourceCount()) :
                                        0.0;

                                // Completion is checked first, so the final status is reported as
                                // completion rather than as a progress step.
                                if (status.isComplete()) {
                                    // Download complete
                                    long regionSize = status.getCompletedResourceSize() / (1024 * 1024);
                                    Log.d(TAG, "Download Complete. Size: " + regionSize + "Mb");
                                    AnalyticsTrackers.getInstance().trackEvent(
                                            "offline_region", "download", "success");
                                    if (callback != null) {
                                        callback.onDownloadCompleted();
                                    }
                                } else if (status.isRequiredResourceCountPrecise()) {
                                    Log.d(TAG, "Download Progress: " + percentage);
                                    if (callback != null) {
                                        callback.onProgressChanged((int) Math.round(percentage));
                                    }
                                }
                            }

                            @Override
                            public void onError(OfflineRegionError error) {
                                Log.e(TAG, "Error: " + error.getReason()
                                                + ", message: " + error.getMessage());

                                // None of the cases acts, so every reason, listed or not, ends in
                                // the same localized message passed to error().
                                switch (error.getReason()) {
                                    case OfflineRegionError.REASON_CONNECTION:
                                        break;

                                    case OfflineRegionError.REASON_SERVER:
                                        break;

                                    case OfflineRegionError.REASON_NOT_FOUND:
                                        break;

                                    case OfflineRegionError.REASON_OTHER:
                                    default:
                                }

                                error(ResourceUtils.getString(R.string.offline_region_download_error_description));
                            }

                            @Override
                            public void mapboxTileCountLimitExceeded(long limit) {
                                String message = "Mapbox tile count limit exceeded: " + limit;
                                Log.e(TAG, message);
                                error(message);
                            }
                        });

                        // Make region active
                        offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
                    }

                    // Creation itself failed, so no region is stored, and the listener is notified
                    // directly instead of through error().
                    @Override
                    public void onError(String error) {
                        Log.e(TAG, "Error: " + error);
                        trackError(error);

                        if (callback != null) {
                            callback.onDownloadError(error);
                        }
                    }
                }
        );
    }

    // On error, remove region and report the error to the listener
    private void error(String error) {
        if (offlineRegion != null) {
            // Deletion reports its outcome only to the log, and the listener is told of the error
            // whatever that outcome is.
            offlineRegion.delete(
                    new OfflineRegion.OfflineRegionDeleteCallback() {
                        @Override
                        public void onDelete() {
                            Log.e(TAG, "Region Deleted");
                        }

                        @Override
                        public void onError(String error) {
                            Log.e(TAG, "Region Deleted Error: " + error);
                        }
                    }
            );
            // Cleared at once rather than in onDelete, so a second error arriving during deletion
            // is ignored.
            offlineRegion = null;

            trackError(error);

            if (callback != null) {
                callback.onDownloadError(error);
            }
        }
    }

    /**
     * Builds the failure analytics event with the message as its error property; it serves both
     * creation and download failures, while start and success use the plain trackEvent call.
     */
    private void trackError(String error) {
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("offline_region")
                .setAction("download")
                .setLabel("failure")
                .setProperty("error", error);
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }
}
