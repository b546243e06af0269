/*
 * Shows a Mapbox map with fence overlays, tracker pins, an optional home-area circle and the
 * phone's location, and keeps them in step with bus events. onCreateView asks for the map
 * asynchronously, and onMapReady stores it, draws the home area, builds the fences and beacons
 * maps from the data managers and fits the camera to the known points. The event handlers and the
 * initMap call made from onStart then update those two maps, which stay null until the map is
 * ready, so each handler checks for null first. checkBanner shows at most one kind of banner,
 * based on the state of the owned trackers. Phone location updates run between onStart and onStop.
 */
package com.torsatia.android.findsterduo.fragment.main;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.GpsOutofDateActivity;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.controller.TrinityController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.helper.PhoneLocationChanged;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.helper.fence.FenceHelper;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.ui.CircularMarkerView;
import com.torsatia.android.findsterduo.ui.layout.ExpandLayout;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.ShowDialogUtil;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polygon;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.annotation.inject.InjectView;

/**
 * Acts as its own location-permission callback, map-ready callback and click listener; the
 * annotated views are read only after super.onCreateView has returned mView.
 */
public class MapViewFragment extends BaseFragment implements LocationPermission.Callback, SampleMapFragment.OnMapboxReadyCallback, View.OnClickListener {

    @InjectView(id = R.id.map_tab_low_power_banner)
    LinearLayout mLowPowerBanner;

    @InjectView(id = R.id.map_tab_walk_banner)
    RelativeLayout mWalkBanner;
    @InjectView(id = R.id.map_tab_walk_banner_title)
    TextView       mWalkBannerTitle;
    @InjectView(id = R.id.map_tab_walk_banner_description)
    TextView       mWalkBannerDescription;
    /**
     * Views marked click = true send their taps to onClick, which tells them apart by reference.
     */
    @InjectView(click = true, id = R.id.map_tab_walk_banner_button)
    ImageView      mWalkBannerCloseButton;

    @InjectView(click = true, id = R.id.map_tab_low_power_help)
    ImageView mLowPowerHelp;

    @InjectView(click = true, id = R.id.map_tab_error_button)
    Button           mErrorButton;
    @InjectView(id = R.id.map_tab_error_layout)
    ExpandLayout     mErrorLayout;

    @InjectView(id = R.id.map_tab_center_button, click = true)
    ImageButton mCenterButton;

    /**
     * Null until onMapReady runs; onClick, initMap and the event handlers check for this before
     * touching the map.
     */
    private MapboxMap mMapboxMap;

    /**
     * Keyed by Fence equality, so the created, updated and deleted events find an existing helper
     * from an equal Fence object; filled in onMapReady with enabled fences only.
     */
    private ConcurrentHashMap<Fence, FenceHelper> fences;
    /**
     * One pin per tracker, keyed by Beacon equality; filled in onMapReady and reconciled in
     * initializeFindsters and the tracker events.
     */
    private ConcurrentHashMap<Beacon, CircularMarkerView> beacons;

    /**
     * The home marker and polygon are removed and re-added together by showHomeLocation.
     */
    private Marker mHomeLocationMarker;
    private Polygon mHomeLocationPolygon;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mChangeTitleListener.changeTitle(ResourceUtils.getString(R.string.map));
        mActivity.showSwitch();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Hidden until onMapReady shows it, so centring can't be asked for before a map exists.
        mCenterButton.setVisibility(View.GONE);
        SampleMapFragment mapFragment = (SampleMapFragment) getChildFragmentManager().findFragmentById(R.id.map_tab_mapbox_fragment);
        // The map arrives later through onMapReady on this fragment; nothing that needs it may run
        // before then.
        mapFragment.getMapAsync(this);
        return mView;
    }

    @Override
    public void onStart() {
        super.onStart();
        PhoneController.instance().startLocationsUpdates();
        // On the first start the map is usually not ready yet, so only the banners are refreshed;
        // on later starts this also redraws fences, pins, style and home area.
        initMap();
    }

    @Override
    public void onStop() {
        super.onStop();
        PhoneController.instance().stopLocationsUpdates();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.mapbox_tab;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.map);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    // # region Ui Functions


    @Override
    public void onClick(View v) {
        // When the phone location is invalid, the tap does nothing; otherwise the camera pans over
        // 2000 ms, keeping the current zoom.
        if (v == mCenterButton && mMapboxMap != null) {
            LL myLoc = PhoneController.instance().getLocation();
            if (MapUtils.isLLValid(myLoc)) {
                mMapboxMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(myLoc.getLatitude(), myLoc.getLongitude())), 2000);
            }
        } else if (v == mErrorButton) {
            GpsOutofDateActivity.start(mActivity);
        } else if (v == mLowPowerHelp) {
            ShowDialogUtil.showOkDialog(mActivity, R.string.low_power_mode, R.string.low_power_mode_description, R.string.button_got_it);
        } else if (v == mWalkBannerCloseButton) {
            mWalkBanner.setVisibility(View.GONE);
            // Saves the dismissal under the key that checkBanner reads, so the walk banner stays
            // hidden on later checks.
            Preferences mPreferences = new Preferences();
            mPreferences.setCustomBooleanPreference("prefShowWalkBanner", false);
        }
    }

    // # endregion

    // # region Fragment Events

    @Override
    public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment sampleMapFragment) {
        this.mMapboxMap = mapboxMap;

        mCenterButton.setVisibility(View.VISIBLE);

        // Runs only after mMapboxMap is assigned, because showHomeLocation adds annotations to it.
        showHomeLocation();

        LocationPermission permission = new LocationPermission(mActivity, this);
        // If the user grants permission, permissionGranted restarts location updates; the map
        // still loads if they deny it.
        if (!permission.hasPermission()) {
            permission.requestPermission();
        }

        // FENCE
        fences = new ConcurrentHashMap<>();
        // Rebuilt on each map-ready call; disabled fences are neither drawn nor tracked here.
        FenceDataManager fenceManager = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class);
        List<Fence> list = fenceManager.getEnabledFences();
        for (Fence f : list) {
            FenceHelper fenceHelper = FenceHelper.newInstance(f);
            fenceHelper.draw(mMapboxMap);
            fences.put(f, fenceHelper);
        }
        // Collects the user location and every valid tracker location, used only to frame the
        // camera.
        List<LL> pointsToFit = new ArrayList<>();

        // USER LOCATION
        LL userLocation = PhoneController.instance().getLocation();
        if (MapUtils.isLLValid(userLocation)) {
            pointsToFit.add(userLocation);
        }

        // PETS LOCATION
        beacons = new ConcurrentHashMap<>();
        List<Beacon> beaconsList = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();

        // Every tracker gets a pin, even one with no valid location; only valid locations are used
        // for framing.
        for (Beacon beacon : beaconsList) {
            CircularMarkerView pinView = new CircularMarkerView(mMapboxMap, beacon);
            beacons.put(beacon, pinView);
            if (MapUtils.isLLValid(beacon.getLocation())) {
                pointsToFit.add(beacon.getLocation());
            }
        }

        final LatLngBounds.Builder latLngBounds1 = new LatLngBounds.Builder();
        // A single point would give bounds of zero size, so points 50 m east (bearing 90) and 50 m
        // west (bearing 270) are added instead, giving a box about 100 m wide centred on that
        // point.
        if (pointsToFit.size() == 1) {
            LL rll = SphericalUtil.computeOffset(pointsToFit.get(0), 50.0, 90.0); //East point
            LL rll2 = SphericalUtil.computeOffset(pointsToFit.get(0), 50.0, 270.0); //West point
            latLngBounds1.include(new LatLng(rll.getLatitude(), rll.getLongitude()));
            latLngBounds1.include(new LatLng(rll2.getLatitude(), rll2.getLongitude()));
        } else {
            // With no points at all, the camera is left alone; the fences and pins built above
            // still stay in place for the event handlers.
            if (pointsToFit.isEmpty()) {
                return;
            }
            for (LL point : pointsToFit) {
                latLngBounds1.include(point);
            }
        }

        // Posted to the current thread's looper and run after 500 ms; the camera then fits the
        // bounds with 20 px padding over 1000 ms.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds1.build(), 20), 1000);
            }
        }, 500);
    }

    @ReceiveEvents(name = "trigger.event.phone.location_changed")
    public void onGuardianChanged(String intent, PhoneLocationChanged data) {
        // Only enabled circular fences are redrawn when the phone location changes; other fence
        // types are left untouched.
        if (fences != null && mMapboxMap != null) {
            // Iterating a ConcurrentHashMap won't throw ConcurrentModificationException if a fence
            // event changes the map at the same time.
            for (Map.Entry<Fence, FenceHelper> entry : fences.entrySet()) {
                FenceHelper fenceHelper = entry.getValue();
                // Enablement is read from the map key and the type from the helper's own fence, so
                // the key has to hold the latest Fence object.
                if (entry.getKey().isEnable() && fenceHelper.getFence().getType() == Fence.Type.CIRCULAR) {
                    fenceHelper.draw(mMapboxMap);
                }
            }
        }
    }

    @ReceiveEvents(name = {"trigger.event.fence.created", "trigger.event.fence.deleted", "trigger.event.fence.updated"})
    public void onFenceChanged(String intent, Fence data) {

        // Events that arrive before the map is ready are dropped; onMapReady later loads the
        // current fences from FenceDataManager.
        if (fences == null) {
            return;
        }

        FenceHelper fenceHelper;
        switch (intent) {
            case "trigger.event.fence.created":
                // A new fence is tracked only when enabled, so a later updated event for a fence
                // created as disabled finds no helper and changes nothing.
                fenceHelper = FenceHelper.newInstance(data);
                if (data.isEnable()) {
                    fenceHelper.draw(mMapboxMap);
                    fences.put(data, fenceHelper);
                }
                break;
            case "trigger.event.fence.updated":
                fenceHelper = fences.get(data);
                if (fenceHelper != null) {
                    // Removing before putting stores the incoming Fence as the key; a plain put on
                    // an equal key would keep the old key object and its old enabled flag.
                    fences.remove(data);
                    fences.put(data, fenceHelper);
                    if (data.isEnable()) {
                        fenceHelper.draw(mMapboxMap);
                    } else {
                        // A disabled fence stays in the map but is cleared, and the redraw loops
                        // skip it because its key reports not enabled.
                        fenceHelper.clear();
                    }
                }
                break;
            case "trigger.event.fence.deleted":
                // Deleting a fence that isn't tracked does nothing.
                FenceHelper fh = fences.get(data);
                if (fh != null) {
                    fh.clear();
                    fences.remove(data);
                }
                break;
        }
    }

    @ReceiveEvents(name = {"trigger.event.findster.created", "trigger.event.findster.deleted", "trigger.event.findster.info_updated", "trigger.event.findster.data_updated"})
    public void onChildPetChanged(String intent, Beacon beacon) {
        // Before the map is ready there are no pins; onMapReady creates them later from
        // BeaconDataManager.
        if (beacons == null) {
            return;
        }

        CircularMarkerView beaconMapView;
        switch (intent) {
            case "trigger.event.findster.created":
                beaconMapView = beacons.get(beacon);
                // A created event for a tracker that already has a pin refreshes that pin instead
                // of adding a second one.
                if (beaconMapView == null) {
                    beaconMapView = new CircularMarkerView(mMapboxMap, beacon);
                    beacons.put(beacon, beaconMapView);
                } else {
                    beaconMapView.updatePin(beacon);
                }
                break;
            case "trigger.event.findster.data_updated":
                beaconMapView = beacons.get(beacon);
                if (beaconMapView != null) {
                    // Only the pin's position is refreshed here; the pin's look is refreshed by
                    // info_updated.
                    beaconMapView.updateLocation(beacon);
                }
                // Runs even when there is no pin, since new tracker data can change battery,
                // connection or tracking mode, which decide the banners.
                checkBanner();
                break;
            case "trigger.event.findster.info_updated":
                beaconMapView = beacons.get(beacon);
                if (beaconMapView != null) {
                    beaconMapView.updatePin(beacon);
                }
                break;
            case "trigger.event.findster.deleted":
                beaconMapView = beacons.get(beacon);
                if (beaconMapView != null) {
                    // The pin is taken off the map before its entry is dropped, so no orphaned
                    // marker is left behind.
                    beaconMapView.remove();
                    beacons.remove(beacon);
                }
                break;
        }
    }

    @ReceiveEvents(name = {"trigger.event.notification.device_disconnected", "trigger.event.notification.device_connected"})
    public void onFindsterConnectivityChanged(String intent, Beacon d) {
        if (beacons == null) {
            return;
        }

        // A connect or disconnect redraws only that tracker's pin; unknown trackers are ignored.
        CircularMarkerView beaconMapView = beacons.get(d);
        if (beaconMapView != null) {
            beaconMapView.updatePin(d);
        }
    }

    // #endregion

    // # region Utils Functions

    @Override
    public void permissionGranted() {
        // Restarts updates that may have begun before permission existed; a denial leaves the map
        // working without the user location.
        PhoneController.instance().startLocationsUpdates();
    }

    @Override
    public void permissionDenied() {
    }

    private void initMap() {
        // Banners depend only on tracker data, so they are checked even when the map is not ready.
        checkBanner();
        if (mMapboxMap != null) {
            // Circle fences
            initializeCircularFences();
            // Update findsters position & status.
            initializeFindsters();
            // Change MapType
            Preferences pref = new Preferences();
            Style mapStyle = mMapboxMap.getStyle();
            // A null style is skipped, and setStyle is called only when the saved map type's style
            // URL differs from the current one, so an unchanged style is not reloaded.
            if (mapStyle != null) {
                if (!pref.getMapType().getMapboxStyle().equals(mapStyle.getUrl())) {
                    mMapboxMap.setStyle(pref.getMapType().getMapboxStyle());
                }
            }
            // Show Home Location
            if ((mHomeLocationMarker != null && !pref.getHomeLocation().equals(mHomeLocationMarker.getPosition()))
                    || (mHomeLocationMarker == null && pref.isHomeLocationEnable())
                    || (mHomeLocationMarker != null && !pref.isHomeLocationEnable())) {
                // update home location (enable / disable / location)
                showHomeLocation();
            }
        }
    }


    /**
     * Brings the pins in line with BeaconDataManager: existing pins are refreshed, new trackers
     * get pins and pins for trackers no longer listed are removed.
     */
    private void initializeFindsters() {
        if (mMapboxMap == null || beacons == null) {
            return;
        }

        List<Beacon> myPetsBeaconList = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();

        for (Beacon beacon : myPetsBeaconList) {
            CircularMarkerView markerView;
            if (beacons.containsKey(beacon)) {
                markerView = beacons.get(beacon);
                // Remove then put stores the fresh Beacon as the key, so later lookups and
                // equality checks see its current fields.
                beacons.remove(beacon);
                markerView.updatePin(beacon);
            } else {
                markerView = new CircularMarkerView(mMapboxMap, beacon);
            }
            beacons.put(beacon, markerView);
        }

        // Removing entries while iterating keySet is allowed on a ConcurrentHashMap; removal
        // relies on Beacon equality through contains.
        for (Beacon beacon : beacons.keySet()) {
            if (!myPetsBeaconList.contains(beacon)) {
                CircularMarkerView markerView = beacons.get(beacon);

                if (markerView != null) {
                    markerView.remove();
                    beacons.remove(beacon);
                }

            }
        }
    }

    /**
     * Only enabled circular fences are redrawn; other fence types keep what they drew earlier, as
     * in onGuardianChanged.
     */
    private void initializeCircularFences() {
        if (mMapboxMap == null) {
            return;
        }

        if (fences == null) {
            return;
        }

        for (Map.Entry<Fence, FenceHelper> entry : fences.entrySet()) {
            FenceHelper fh = entry.getValue();
            if (entry.getKey().isEnable() && fh.getFence().getType() == Fence.Type.CIRCULAR) {
                fh.draw(mMapboxMap);
            }
        }
    }

    /**
     * Priority is GPS error first, then the walk banner, then the low-power banner, and at most
     * one kind is shown per call.
     */
    private void checkBanner() {

        // Everything is hidden first so that a banner from an earlier check does not linger.
        mErrorLayout.setVisibility(View.GONE);
        mErrorButton.setVisibility(View.GONE);
        mWalkBanner.setVisibility(View.GONE);
        mLowPowerBanner.setVisibility(View.GONE);

        // Only trackers owned by this user count towards the banners.
        List<Beacon> myPets = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeaconsOwnedByMe();
        TrinityController trinityController = BluetoothMainController.instance().getTrinityController();

        boolean someUpadteNeed = false;
        for (Beacon b : myPets) {
            // Trackers whose model is 0 are skipped by this check.
            if (b.getModel() != 0) {
                // Finding one connected tracker in tracking mode that needs online assist is
                // enough, so the loop stops there.
                if (b.isConnected() && b.isTrackingMode() && trinityController.deviceNeedsOnlineAssist(b.getAddress())) {
                    someUpadteNeed = true;
                    break;
                }
            }
        }

        if (someUpadteNeed) {
            mErrorLayout.setTitle("GPS accuracy could be improved - " + "<u>help here</u>.");
            mErrorLayout.setDescription(null);
            mErrorLayout.setVisibility(View.VISIBLE);
            mErrorButton.setVisibility(View.VISIBLE);
            // The early return keeps the walk and low-power banners hidden while the GPS error is
            // shown.
            return;
        }

        List<Beacon> myPetsNotInWalkMode = new ArrayList<>();
        boolean isSomeFindsterInLowBattery = false;
        for (Beacon b : myPets) {
            if (!b.isTrackingMode()) {
                myPetsNotInWalkMode.add(b);
            }
            int battery = b.getBattery();
            // The threshold is inclusive: a connected tracker in tracking mode at 30 counts as
            // low, at 31 it does not.
            if (b.isConnected() && b.isTrackingMode() && battery <= 30) {
                isSomeFindsterInLowBattery = true;
            }
        }

        Preferences mPreferences = new Preferences();
        // The walk banner needs at least one tracker not in tracking mode and the stored flag
        // still true; once dismissed in onClick, only the low-power branch can show.
        if (!myPetsNotInWalkMode.isEmpty() && mPreferences.getCustomBooleanPreference("prefShowWalkBanner")) {

            // Example: with 3 owned and 3 not walking, the "all" text is used; with 3 owned and 2
            // not walking, the "some" text; with 1 of 1, or 1 of 3, the single-tracker text.
            if (myPetsNotInWalkMode.size() == myPets.size() && myPets.size() > 1) {
                mWalkBannerTitle.setText(ResourceUtils.getString(R.string.all_findster_not_in_a_walk_title));
                mWalkBannerDescription.setText(ResourceUtils.getString(R.string.all_findster_not_in_a_walk_message));
            } else if (myPetsNotInWalkMode.size() > 1 && myPets.size() > 1) {
                mWalkBannerTitle.setText(ResourceUtils.getString(R.string.some_findster_not_in_a_walk_title));
                mWalkBannerDescription.setText(ResourceUtils.getString(R.string.some_findster_not_in_a_walk_message));
            } else {
                // Names the first tracker not in tracking mode, formatted with Locale.US.
                mWalkBannerTitle.setText(String.format(Locale.US, ResourceUtils.getString(R.string.one_findster_not_in_a_walk_title), myPetsNotInWalkMode.get(0).getName()));
                mWalkBannerDescription.setText(ResourceUtils.getString(R.string.one_findster_not_in_a_walk_message));
            }

            mWalkBanner.setVisibility(View.VISIBLE);

        } else if (mPreferences.getLowPowerMode() == Preferences.LowPowerMode.ALWAYS_ENABLE && isSomeFindsterInLowBattery) {
            mLowPowerBanner.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Needs mMapboxMap to be non-null; both callers meet this. The old annotations are removed
     * first, so a disabled home location ends up with nothing drawn.
     */
    private void showHomeLocation() {
        if (mHomeLocationMarker != null) {
            mMapboxMap.removeAnnotation(mHomeLocationMarker);
        }

        if (mHomeLocationPolygon != null) {
            mMapboxMap.removeAnnotation(mHomeLocationPolygon);
        }

        Preferences pref = new Preferences();
        if (pref.hasHomeLocationSet() && pref.isHomeLocationEnable()) {
            LL homeLocation = pref.getHomeLocation();

            mHomeLocationMarker = mMapboxMap.addMarker(new MarkerOptions().position(new LatLng(homeLocation.getLatitude(), homeLocation.getLongitude())).icon(IconFactory.getInstance(Injector.getApplicationContext()).fromResource(R.drawable.home_marker)));
            PolygonOptions polygon = new PolygonOptions();
            // The circle is a polygon of points around the saved home location, sized by the saved
            // home radius.
            polygon.addAll(CircularFenceHelper.getCirclePoints(pref.getHomeLocation(), pref.getHomeRadius()));
            // Stroke and fill share one colour, and the whole polygon is drawn at 0.3 alpha so the
            // map shows through.
            polygon.strokeColor(ColorUtils.colorToInt("#FB9886"));
            polygon.fillColor(ColorUtils.colorToInt("#FB9886"));
            polygon.alpha(0.3f);
            mHomeLocationPolygon = mMapboxMap.addPolygon(polygon);
        }
    }

    // #endregion

    @Override
    public boolean showUserLocation() {
        // Always true, so this screen always asks for the user location to be shown.
        return true;
    }


}
