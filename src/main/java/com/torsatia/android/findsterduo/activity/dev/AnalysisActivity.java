/*
 * Developer screen that shows a map and a list of beacons, keeps both current from bus events, and
 * shows power-mode replies from the device as toasts. onCreate wires the map fragment, list and
 * comment box; onMapReady then builds the fence and beacon marker maps and fits the camera, and
 * the event handlers only act once those maps exist. onStart and onStop pair phone location
 * updates with the GNSS characteristic listener, so every start has a matching stop. GNSS update
 * tasks drive a horizontal progress dialog, and the options menu starts boot mode on the first hub
 * or opens DFU.
 */
package com.torsatia.android.findsterduo.activity.dev;

import android.app.ProgressDialog;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.activity.TrinityUtilsActivity;
import com.torsatia.android.findsterduo.adapters.AnalysisAdapter;
import com.torsatia.android.findsterduo.bluetooth.SensorTrinity;
import com.torsatia.android.findsterduo.bluetooth.gatt.GattManager;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.SampleMapFragment;
import com.torsatia.android.findsterduo.helper.PhoneLocationChanged;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.helper.fence.FenceHelper;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.permissions.LocationPermission;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.ui.CircularMarkerView;
import com.torsatia.android.findsterduo.utils.ColorUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.SphericalUtil;
import com.torsatia.android.findsterduo.utils.TaskType;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.exceptions.InvalidLatLngBoundsException;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;

public class AnalysisActivity extends BaseActivity implements SampleMapFragment.OnMapboxReadyCallback, LocationPermission.Callback, GattManager.CharacteristicChangeListener {

    /**
     * Keyed by Fence so update and delete events can find the helper that drew it; stays null
     * until onMapReady, and the event handlers use that null as their not-ready check.
     */
    private HashMap<Fence, FenceHelper> fences;
    /**
     * One marker per beacon, filled in onMapReady and kept in step with beacon events; null until
     * the map is ready.
     */
    private HashMap<Beacon, CircularMarkerView> beacons;

    /**
     * Set once in onMapReady; until then initMap and the phone location handler do nothing.
     */
    private MapboxMap mMapboxMap;
    private AnalysisAdapter adapter;
    /**
     * Created lazily by the first started GNSS task and reused for later tasks.
     */
    private ProgressDialog progress;

    private EditText mCommentEditText;

    /**
     * A null context is ignored instead of building an intent.
     */
    public static void start(Context context) {
        if (context == null) return;

        Intent starter = new Intent(context, AnalysisActivity.class);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.analysis);

        showBackButton();
        changeTitle("Analysis");

        // The map loads asynchronously and onMapReady is called back later, so no map state exists
        // yet when onCreate returns.
        SampleMapFragment sampleMapFragment = (SampleMapFragment) getSupportFragmentManager().findFragmentById(R.id.analysis_map);
        sampleMapFragment.getMapAsync(this);

        RecyclerView recyclerView = findViewById(R.id.analysis_listView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(Injector.getApplicationContext());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new AnalysisAdapter(this);
        recyclerView.setAdapter(adapter);

        mCommentEditText = findViewById(R.id.analysis_comment_text);
        ImageButton commentButton = findViewById(R.id.analysis_comment_button);
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The typed comment is written to the error log between dash markers as a marker
                // line, then the box is cleared; nothing else stores it.
                String comment = mCommentEditText.getText().toString();
                Log.e(TAG, "--------------- " + comment + " ---------------");
                mCommentEditText.setText("");
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Location updates and the GNSS listener started here are undone in onStop. initMap does
        // nothing on the first start because the map isn't ready yet; on later starts it redraws
        // enabled circular fences and refreshes beacon markers.
        PhoneController.instance().startLocationsUpdates();
        initMap();
        // Only changes on the GNSS write characteristic reach onCharacteristicChanged.
        BluetoothMainController.instance().getGattManager().addCharacteristicChangeListener(SensorTrinity.GNSS.getWriteUUID(), this);
        adapter.reload();
    }

    @Override
    protected void onStop() {
        super.onStop();
        PhoneController.instance().stopLocationsUpdates();
        BluetoothMainController.instance().getGattManager().removeCharacteristicChangeListener(SensorTrinity.GNSS.getWriteUUID(), this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.analysis, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.analysis_boot_guardian:
                // Boot mode is sent only to the first hub, and only when its model equals 4; with
                // no hubs or another model the item is consumed without action.
                List<Hub> hubs = Injector.getDependency(this, HubDataManager.class).getHubs();
                if (hubs.size() <= 0) {
                    return true;
                }

                Hub hub = hubs.get(0);
                if (hub.getModel() != 4) {
                    return true;
                }
                BluetoothMainController.instance().getTrinityController().startBootMode(hub.getAddress());
                // Unlike the other items, this one goes on to the superclass handler after
                // starting boot mode.
                break;

            case R.id.analysis_dfu:
                TrinityUtilsActivity.startDfu(this, null, false);
                return true;

            // The toolbar back arrow enabled by showBackButton closes the screen.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public String screenName() {
        return "Analysis";
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public void onMapReady(MapView mapView, MapboxMap mapboxMap, SampleMapFragment f) {
        mMapboxMap = mapboxMap;

        // The activity is both the permission's context and its callback, so a later grant lands
        // in permissionGranted.
        LocationPermission locationPermission = new LocationPermission(this, this);

        if (locationPermission.hasPermission()) {
            initializeLocationPlugin();
        } else {
            // Ask for the location permission
            locationPermission.requestPermission();
        }

        // The fence map is built from enabled fences only; a fence disabled at this moment gets no
        // helper, so later update events for it find nothing to draw.
        fences = new HashMap<>();
        final List<Fence> enabledFences = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class).getEnabledFences();
        for (Fence fence : enabledFences) {
            FenceHelper fenceHelper = FenceHelper.newInstance(fence);
            fenceHelper.draw(mMapboxMap);
            fences.put(fence, fenceHelper);
        }

        // The phone location and each beacon location that passes isLLValid feed the camera
        // bounds; invalid ones are skipped.
        final List<LL> boundsItems = new ArrayList<>();
        LL phoneLocation = PhoneController.instance().getLocation();
        if (MapUtils.isLLValid(phoneLocation))
            boundsItems.add(phoneLocation);

        beacons = new HashMap<>();
        List<Beacon> beaconList = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();
        for (Beacon beacon : beaconList) {
            // Every beacon gets a marker even without a valid location; only the bounds leave it
            // out.
            CircularMarkerView circularMarker = new CircularMarkerView(mMapboxMap, beacon);
            beacons.put(beacon, circularMarker);

            if (MapUtils.isLLValid(beacon.getLocation()))
                boundsItems.add(beacon.getLocation());
        }

        // A single point gets a 100 m wide box around it so the camera has bounds to fit
        final LatLngBounds.Builder latLngBounds = new LatLngBounds.Builder();
        // The Mapbox builder needs at least two points, so one point is widened; with zero points
        // build throws InvalidLatLngBoundsException, which the delayed runnable catches and only
        // prints.
        if (boundsItems.size() == 1) {
            // Example: offsets of 50 m at headings 90 and 270 give an east corner and a west
            // corner 100 m apart around the single point.
            LL ne = SphericalUtil.computeOffset(boundsItems.get(0), 50.0, 90.0);
            LL sw = SphericalUtil.computeOffset(boundsItems.get(0), 50.0, 270.0);
            latLngBounds.include(new LatLng(ne.getLatitude(), ne.getLongitude()));
            latLngBounds.include(new LatLng(sw.getLatitude(), sw.getLongitude()));
        } else if (!boundsItems.isEmpty()) {
            for (LL location : boundsItems) {
                latLngBounds.include(location);
            }
        }

        // The saved home location and radius become a half-transparent red circle polygon plus a
        // home marker.
        final Preferences preferences = new Preferences();
        if (preferences.hasHomeLocationSet()) {
            PolygonOptions polygonOptions = new PolygonOptions();
            polygonOptions.addAll(CircularFenceHelper.getCirclePoints(preferences.getHomeLocation(), preferences.getHomeRadius()));
            polygonOptions.strokeColor(ColorUtils.colorToInt("#ff0000"));
            polygonOptions.fillColor(ColorUtils.colorToInt("#ff0000"));
            polygonOptions.alpha(0.5f);
            mapboxMap.addPolygon(polygonOptions);

            LL homeLatLng = preferences.getHomeLocation();
            if (homeLatLng != null) {
                mMapboxMap.addMarker(new MarkerOptions()
                        .position(new LatLng(homeLatLng.getLatitude(), homeLatLng.getLongitude()))
                        .icon(IconFactory.getInstance(Injector.getApplicationContext()).fromResource(R.drawable.home_marker))
                );
            }
        }

        // The camera move waits one second after the map is ready, then animates over one second,
        // fitting the bounds with 20 pixels of padding.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    mMapboxMap.animateCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds.build(), 20), 1000);
                } catch (InvalidLatLngBoundsException e) {
                    e.printStackTrace();
                }
            }
        }, 1000L);
    }

    @ReceiveEvents(name = {"trigger.event.phone.location_changed"})
    public void onGuardianChanged(String event, PhoneLocationChanged phoneLocationChanged) {
        // Runs on every phone location event but does nothing until onMapReady has set both the
        // map and the fence map; only enabled circular fences are redrawn.
        if (fences == null || mMapboxMap == null) return;
        for (Map.Entry<Fence, FenceHelper> entry : fences.entrySet()) {
            FenceHelper fenceHelper = entry.getValue();
            if (entry.getKey().isEnable() && fenceHelper.getFence().getType() == Fence.Type.CIRCULAR)
                fenceHelper.draw(mMapboxMap);
        }
    }

    @ReceiveEvents(name = {"trigger.event.fence.created", "trigger.event.fence.deleted", "trigger.event.fence.updated"})
    public void onFenceChanged(String event, Fence fence) {
        // Events before onMapReady are dropped, since the fence map built there is read from the
        // data manager at that moment.
        if (fences == null) return;
        switch (event) {
            case "trigger.event.fence.updated": {
                // An update only toggles drawing by the enabled flag for fences already in the
                // map; it never adds a missing one.
                final FenceHelper fenceHelper = fences.get(fence);
                if (fenceHelper != null) {
                    fences.remove(fence);
                    fences.put(fence, fenceHelper);
                    if (fence.isEnable()) {
                        fenceHelper.draw(mMapboxMap);
                    } else
                        fenceHelper.clear();
                }
                break;
            }
            case "trigger.event.fence.created": {
                // A created fence is kept only when enabled; a disabled one is neither drawn nor
                // stored.
                final FenceHelper fenceHelper = FenceHelper.newInstance(fence);
                if (fence.isEnable()) {
                    fenceHelper.draw(mMapboxMap);
                    fences.put(fence, fenceHelper);
                }
                break;
            }
            case "trigger.event.fence.deleted": {
                // Deleting clears the drawing and forgets the helper; fences not in the map are
                // ignored.
                FenceHelper fenceHelper = fences.get(fence);
                if (fenceHelper != null) {
                    fenceHelper.clear();
                    fences.remove(fence);
                }
                break;
            }
        }
    }

    @ReceiveEvents(name = {"trigger.event.findster.created", "trigger.event.findster.deleted", "trigger.event.findster.info_updated", "trigger.event.findster.data_updated"})
    public void onChildPetChanged(String event, Beacon beacon) {
        // Ignored until onMapReady has built the marker map.
        if (beacons == null) return;

        switch (event) {
            case "trigger.event.findster.created":
                adapter.add(beacon);
                // A created event reuses an existing marker for an equal beacon and refreshes its
                // pin, so no second marker is drawn.
                CircularMarkerView loreMarker = beacons.get(beacon);
                if (loreMarker == null) {
                    loreMarker = new CircularMarkerView(mMapboxMap, beacon);
                    beacons.put(beacon, loreMarker);
                } else {
                    loreMarker.updatePin(beacon);
                }
                break;
            case "trigger.event.findster.deleted":
                adapter.delete(beacon);
                loreMarker = beacons.get(beacon);
                if (loreMarker != null) {
                    loreMarker.remove();
                    beacons.remove(beacon);
                }
                break;
            case "trigger.event.findster.info_updated":
                // Info updates refresh the pin while data updates move the marker; both refresh
                // the list row.
                adapter.update(beacon);
                loreMarker = beacons.get(beacon);
                if (loreMarker != null)
                    loreMarker.updatePin(beacon);
                break;
            case "trigger.event.findster.data_updated":
                adapter.update(beacon);
                loreMarker = beacons.get(beacon);
                if (loreMarker != null)
                    loreMarker.updateLocation(beacon);
                break;
        }
    }

    @ReceiveEvents(name = {"trigger.event.notification.device_disconnected", "trigger.event.notification.device_connected"})
    public void onFindsterConnectivityChanged(String event, Beacon bleDevice) {
        // Connection changes refresh the list row and the marker's pin, not its position.
        if (beacons == null) return;
        adapter.update(bleDevice);
        CircularMarkerView marker = beacons.get(bleDevice);
        if (marker != null)
            marker.updatePin(bleDevice);
    }

    @ReceiveEvents(name = {
            "trigger.event.findster.task.started",
            "trigger.event.findster.task.updated",
            "trigger.event.findster.task.finished",
            "trigger.event.findster.task.error",
    })
    public void gnssUpdated(String event, FindsterTask task) {
        // Only GNSS update tasks drive the dialog; other task types return at once.
        if (task.getTaskType() != TaskType.GNSS_UPDATE) return;

        switch (event) {
            case "trigger.event.findster.task.started":
                // showLinearProgress leaves the dialog indeterminate, so it is switched to
                // determinate here and reset to zero before updates arrive.
                showLinearProgress();
                if (progress != null) {
                    progress.setIndeterminate(false);
                    progress.setProgress(0);
                }
                break;
            case "trigger.event.findster.task.updated":
                if (progress != null) {
                    // ProgressDialog's maximum is 100 unless changed, and it is never changed
                    // here, so task progress is shown on that scale.
                    progress.setProgress(task.getProgress());
                }

                break;
            case "trigger.event.findster.task.finished":
                // Finished and error both close the dialog the same way; the dialog object is kept
                // for the next task.
                hideLinearProgress();

                break;
            case "trigger.event.findster.task.error":
                hideLinearProgress();

                break;
        }
    }

    @Override
    public boolean showUserLocation() {
        return true;
    }

    @Override
    public void permissionGranted() {
        // Updates are started again after the grant, because the request is made from onMapReady,
        // after onStart already ran.
        initializeLocationPlugin();
        PhoneController.instance().startLocationsUpdates();
    }

    @Override
    public void permissionDenied() {
    }

    @Override
    public void onCharacteristicChanged(String address, BluetoothGattCharacteristic characteristic) {
        // The toast is posted with runOnUiThread so it runs on the main thread whichever thread
        // delivers this callback.
        final UUID uuid = characteristic.getUuid();
        final byte[] data = characteristic.getValue();

        if (uuid.equals(SensorTrinity.GNSS.getWriteUUID())) {
            // Empty values are skipped because powerModeChanged reads the first byte without
            // checking length.
            if (data.length > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        powerModeChanged(data);
                    }
                });
            }
        }
    }

    private void initializeLocationPlugin() {
    }

    /**
     * Only acts once onMapReady has run, which on the first start it hasn't.
     */
    private void initMap() {

        if (mMapboxMap != null) {
            initializeCircularFences();

            initializeFindsters();
        }
    }

    private void initializeCircularFences() {
        if (mMapboxMap == null || fences == null) return;

        for (Map.Entry<Fence, FenceHelper> entry : fences.entrySet()) {
            FenceHelper fenceHelper = entry.getValue();
            if (entry.getKey().isEnable() && fenceHelper.getFence().getType() == Fence.Type.CIRCULAR)
                fenceHelper.draw(mMapboxMap);
        }
    }

    /**
     * Refreshes markers from the current beacon list; markers for beacons no longer listed are
     * left in place.
     */
    private void initializeFindsters() {
        if (mMapboxMap == null || beacons == null) return;
        List<Beacon> loreList = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();
        for (Beacon beacon : loreList) {
            CircularMarkerView loreMarker;
            // The old entry is removed before the put so the fresh Beacon object becomes the key;
            // HashMap.put on an equal key would keep the old key object and replace only the
            // marker.
            if (beacons.containsKey(beacon)) {
                loreMarker = beacons.get(beacon);
                beacons.remove(beacon);
                loreMarker.updatePin(beacon);
            } else {
                loreMarker = new CircularMarkerView(mMapboxMap, beacon);
            }
            beacons.put(beacon, loreMarker);
        }
    }



    /**
     * Builds the dialog once and shows it indeterminate; the started case then switches it to
     * determinate.
     */
    private void showLinearProgress() {
        if (progress == null) {
            progress = new ProgressDialog(this);
            progress.setMessage("Assist Now");
            progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        }

        progress.setIndeterminate(true);
        progress.show();
    }

    private void hideLinearProgress() {
        // cancel runs only while the dialog is showing, so a repeated finish or error event does
        // nothing.
        if (progress != null && progress.isShowing())
            progress.cancel();
    }

    /**
     * Only the first byte is read; each listed value maps to an enable or disable message for one
     * mode, and any other value returns without a toast.
     */
    private void powerModeChanged(byte[] data) {
        String msg;

        switch (data[0]) {
            // AUTO
            case (byte) 0xCF:
                msg = "Auto Power Mode Disable";
                break;
            case (byte) 0xCE:
                msg = "Auto Power Mode Enable";
                break;

            // LOW
            case (byte) 0xCD:
                msg = "Low Power Mode Disable";
                break;
            case (byte) 0xCC:
                msg = "Low Power Mode Enable";
                break;

            // HALT
            case (byte) 0xCB:
                msg = "Halt Power Mode Disable";
                break;
            case (byte) 0xCA:
                msg = "Halt Power Mode Enable";
                break;

            default:
                return;
        }

        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }
}
