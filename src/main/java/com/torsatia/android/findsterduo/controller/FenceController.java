/*
 * Keeps track of which enabled fence each beacon is inside, and posts enter/leave notification
 * events when a beacon's move or the phone's move crosses a fence boundary. The singleton listens
 * on the event bus only between start() and stop(). Beacon moves test both endpoints with
 * FenceHelper, while phone moves test circular fences against each beacon's location. Both run in
 * background tasks that write beaconStatusMap under its own lock. torsaTiaLocationDescription
 * reads that map to build a label such as "At <fence>, <time ago>" or a distance.
 */
package com.torsatia.android.findsterduo.controller;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.helper.FenceNotificationHelper;
import com.torsatia.android.findsterduo.helper.FindsterLocationChanged;
import com.torsatia.android.findsterduo.helper.PhoneLocationChanged;
import com.torsatia.android.findsterduo.helper.fence.CircularFenceHelper;
import com.torsatia.android.findsterduo.helper.fence.FenceHelper;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.MapUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.SphericalUtil;

import java.util.HashMap;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;
import org.droidparts.concurrent.task.SimpleAsyncTask;

public class FenceController implements Controller  {
    private final String TAG = getClass().getSimpleName();
    /**
     * Created on the first call to instance(); the constructor fills beaconStatusMap before
     * anything can read it.
     */
    private static FenceController instance = null;
    /**
     * Maps a beacon to the fence it was last found inside. A missing entry means no fence is
     * known. If fences overlap, the one later in the fence list wins, because put() overwrites.
     * Every read and write synchronizes on the map itself, since background tasks change it.
     */
    private HashMap<Beacon, Fence> beaconStatusMap = new HashMap<Beacon, Fence>();

    public static FenceController instance() {
        if (instance == null) {
            instance = new FenceController();
        }
        return instance;
    }

    private FenceController() {
        initialize();
    }

    @Override
    public void start() {
        // Until this runs, the @ReceiveEvents methods below get no events; the constructor's
        // initial fill does not depend on it.
        EventBus.registerAnnotatedReceiver(this);
    }

    @Override
    public void stop() {
        EventBus.unregisterAnnotatedReceiver(this);
    }


    /**
     * Rebuilds fence membership for every stored beacon by sending each one through the
     * beacon-move path.
     */
    private void initialize() {
        List<Beacon> beacons = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();
        for (Beacon beacon : beacons) {
            // From and to are the same point, so the previous and current range tests always agree
            // and no enter/leave event is posted. The call only refreshes the beacon's map entry.
            FindsterLocationChanged findsterLocation = new FindsterLocationChanged(beacon, beacon.getLocation(), beacon.getLocation());
            findsterLocationChanged(null, findsterLocation);
        }
    }

    /**
     * Any fence create, update or delete recomputes every beacon's membership; the fence argument
     * itself is not used.
     */
    @ReceiveEvents(name = { "trigger.event.fence.created", "trigger.event.fence.updated", "trigger.event.fence.deleted" })
    private void fenceChanged(String event, Fence fence) {
        switch (event) {
        case "trigger.event.fence.created" :
        case "trigger.event.fence.updated" :
        case "trigger.event.fence.deleted" :
            initialize();
            break;
        }
    }

    @ReceiveEvents(name = "trigger.event.findster.location_changed")
    private void findsterLocationChanged(String event, final FindsterLocationChanged findsterLocation) {
        // If either endpoint is invalid, nothing changes, including the beacon's existing map
        // entry.
        if (MapUtils.isLLValid(findsterLocation.getFrom()) && MapUtils.isLLValid(findsterLocation.getTo())) {
            new SimpleAsyncTask<Void>(Injector.getApplicationContext(), null) {

                @Override
                protected Void onExecute() {
                    List<Fence> fences = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class).getFences();

                    synchronized (beaconStatusMap) {
                        // The entry is removed first, so a beacon now outside every enabled fence
                        // ends with no entry. The loop below re-adds the last containing fence.
                        beaconStatusMap.remove(findsterLocation.torsaTia());

                        for (Fence fence : fences) {
                            if (fence.isEnable() == false) {
                                continue;
                            }

                            FenceHelper helper = FenceHelper.newInstance(fence);

                            boolean isPreviousInRange = helper.isInrange(findsterLocation.getFrom());
                            boolean isCurrentInRange = helper.isInrange(findsterLocation.getTo());

                            // An event is posted only on a crossing and only when getActivity() >
                            // 0. For example, from outside and to inside gives false != true, so
                            // enter_fence is posted. Map membership is updated whatever the
                            // activity.
                            if ((isPreviousInRange != isCurrentInRange) && (findsterLocation.torsaTia().getActivity() > 0)) {
                                FenceNotificationHelper notificationHelper = new FenceNotificationHelper(fence, findsterLocation.torsaTia());
                                if (isCurrentInRange) {
                                    EventBus.postEvent("trigger.event.notification.enter_fence", notificationHelper);
                                } else {
                                    EventBus.postEvent("trigger.event.notification.leave_fence", notificationHelper);
                                }
                            }

                            if (isCurrentInRange) {
                                beaconStatusMap.put(findsterLocation.torsaTia(), fence);
                            }
                        }
                    }
                    return null;
                }

            }.execute();
        }
    }

    @ReceiveEvents(name = "trigger.event.phone.location_changed")
    private void phoneLocationChanged(String event, final PhoneLocationChanged phoneLocation) {
        // A move with an invalid end, or with from equal to to, cannot cross a boundary, so it is
        // ignored early.
        if (!MapUtils.isLLValid(phoneLocation.getFrom()) || !MapUtils.isLLValid(phoneLocation.getTo()) || (phoneLocation.getFrom().equals(phoneLocation.getTo()))) {
            return;
        }

        PhoneController controller = PhoneController.instance();
        // Phone moves are ignored entirely while PhoneController reports an inaccurate location.
        if (controller.isLocationAccurate() == false) {
            return;
        }

        new SimpleAsyncTask<Void>(Injector.getApplicationContext(), null) {

            @Override
            protected Void onExecute() {
                List<Beacon> beacons = Injector.getDependency(Injector.getApplicationContext(), BeaconDataManager.class).getBeacons();
                List<Fence>  fences = Injector.getDependency(Injector.getApplicationContext(), FenceDataManager.class).getFences();
                for (Beacon beacon : beacons) {
                    // Beacons with no valid location or with activity 0 are skipped, so their map
                    // entries are left as they were.
                    if (!MapUtils.isLLValid(beacon.getLocation()) || (beacon.getActivity() == 0)) {
                        continue;
                    }

                    for (Fence fence : fences) {
                        if (fence.isEnable() == false) {
                            continue;
                        }
                        // Only circular fences are tested on phone moves; other fence types change
                        // only through beacon moves.
                        if (fence.getType() != Fence.Type.CIRCULAR) {
                            continue;
                        }

                        CircularFenceHelper helper = new CircularFenceHelper(fence);
                        // Each circular fence is tested with the phone's point and the beacon's
                        // location, before and after the move.
                        boolean isPreviousOnCircle = helper.isLocationOnCircle(phoneLocation.getFrom(), beacon.getLocation());
                        boolean isCurrentOnCircle = helper.isLocationOnCircle(phoneLocation.getTo(), beacon.getLocation());

                        if (isPreviousOnCircle != isCurrentOnCircle) {
                            FenceNotificationHelper notificationHelper = new FenceNotificationHelper(fence, beacon);
                            // Unlike the beacon-move path, a crossing here is announced only while
                            // the beacon is connected. The map update below happens either way.
                            if (beacon.isConnected()) {
                                if (isCurrentOnCircle) {
                                    EventBus.postEvent("trigger.event.notification.enter_fence", notificationHelper);
                                } else {
                                    EventBus.postEvent("trigger.event.notification.leave_fence", notificationHelper);
                                }
                            }
                        }

                        synchronized (beaconStatusMap) {
                            if (isCurrentOnCircle) {
                                beaconStatusMap.put(beacon, fence);
                            } else {
                                // An entry is removed only when it names this same fence, so
                                // leaving one circle does not clear membership recorded for
                                // another fence.
                                if (fence.equals(beaconStatusMap.get(beacon))) {
                                    beaconStatusMap.remove(beacon);
                                }
                            }
                        }
                    }
                }
                return null;
            }
        }.execute();
    }

    /**
     * Returns "Nearby, <time ago>", "<distance> away, <time ago>" or just "<time ago>". An
     * absolute RSSI between 2 and 69 on a BLE-connected beacon keeps "Nearby, ". For example, RSSI
     * -55 gives "Nearby, 3 min ago"-style text. RSSI -80 (abs 80 ≥ 70) switches to the
     * phone-to-beacon distance instead.
     */
    private String getDistanceFromGuardian(Beacon beacon) {
        String distanceStr = "Nearby, ";
        int rssiAbs = Math.abs(beacon.getRSSI());

        if ((rssiAbs <= 1) || (rssiAbs >= 70) || !beacon.isBleConnected()) {
            LL phoneLocation = PhoneController.instance().getLocation();
            boolean isRecent = PhoneController.instance().isRecent();
            // Without a valid, recent phone fix there is no distance to show, so only the time
            // part is returned.
            if (MapUtils.isLLValid(phoneLocation) && isRecent) {
                double distance = SphericalUtil.computeDistanceBetween(beacon.getLocation(), PhoneController.instance().getLocation());
                // Distances below 11.0 keep the "Nearby, " prefix; anything else is formatted with
                // its unit.
                if (!(distance < 11.0)) {
                    distanceStr = MapUtils.formatDistanceWithUnit(distance) + " away, ";
                }
            } else {
                distanceStr = null;
            }
        }
        String timeAgo = DateUtils.timeAgo(beacon.getLocationTime());
        if (distanceStr == null) {
            return timeAgo;
        } else {
            return distanceStr + timeAgo;
        }
    }

    /**
     * Returns "" for a beacon without a valid location. Otherwise it tries the home label first,
     * then the stored fence, then the distance text from getDistanceFromGuardian.
     */
    public String torsaTiaLocationDescription(Beacon beacon) {
        Preferences preferences = new Preferences();
        if (!MapUtils.isLLValid(beacon.getLocation())) {
            return "";
        } else {
            if (preferences.isHomeLocationEnable()) {
                double distance = MapUtils.distanceBetween(beacon.getLocation(), preferences.getHomeLocation());
                // When home is enabled, a beacon within 10.0 of the home location is reported as
                // at home, even if a fence entry exists.
                if (distance < 10.0) {
                    return "At Home, " + DateUtils.timeAgo(beacon.getLocationTime());
                }
            }
            boolean hasEntry;
            Fence fence;
            // containsKey and get are read under one lock, so both see the same map state.
            synchronized (beaconStatusMap) {
                hasEntry = beaconStatusMap.containsKey(beacon);
                fence = beaconStatusMap.get(beacon);
            }
            if (hasEntry) {
                if (fence == null) {
                    // No fence stored for this beacon, show distance instead
                    return getDistanceFromGuardian(beacon);
                } else {
                    // Produces "At <fence name>, <time ago>".
                    return "At " + fence.getName() + ", " + DateUtils.timeAgo(beacon.getLocationTime());
                }
            } else {
                return getDistanceFromGuardian(beacon);
            }
        }
    }
}
