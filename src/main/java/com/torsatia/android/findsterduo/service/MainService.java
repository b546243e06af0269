/*
 * Runs the app's long-lived background session as a started Android service. onCreate starts the
 * phone, Bluetooth and fence controllers, schedules the assist jobs, starts sync and location
 * sync, and registers content observers. onDestroy undoes this and resets the live hub and beacon
 * data. Event-bus callbacks turn device, fence and battery events into local notifications,
 * throttled per title, and re-decide whether the service should run in the foreground. The
 * runningForeground flag and the delayed-stop handler are the shared state that ties event
 * handling, start commands and shutdown together.
 */
package com.torsatia.android.findsterduo.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.controller.FenceController;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.helper.FenceNotificationHelper;
import com.torsatia.android.findsterduo.helper.Foreground;
import com.torsatia.android.findsterduo.jobs.DownloadOfflineAssistJob;
import com.torsatia.android.findsterduo.jobs.DownloadOnlineAssistJob;
import com.torsatia.android.findsterduo.jobs.LocationSyncJob;
import com.torsatia.android.findsterduo.logging.FileLogger;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.ActivityDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HistoryManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.network.sync.resolver.BeaconContentResolver;
import com.torsatia.android.findsterduo.network.sync.resolver.FenceContentResolver;
import com.torsatia.android.findsterduo.network.sync.resolver.HubContentResolver;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.ui.OfflineRegionDownloadUtil;
import com.torsatia.android.findsterduo.utils.ConnectivityUtils;
import com.torsatia.android.findsterduo.utils.DateUtils;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.NotificationUtils;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.TaskType;
import com.torsatia.android.findsterduo.utils.VersionUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.droidparts.Injector;
import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

/**
 * Service that handles the user's current session. Depending on the Findster
 * state, this keeps the location updates and the data sync running.
 */

public class MainService extends Service {

    /**
     * Log tag taken from the runtime class name, so the logs show the concrete class.
     */
    private final String TAG = this.getClass().getSimpleName();

    /**
     * Key of the command extra that start() puts on the intent and onStartCommand reads back.
     */
    public static final String EXTRA_CMD = "extra_command";
    public static final String CMD_START = "command_start";
    public static final String CMD_STOP = "command_stop";
    public static final String CMD_CLOSE = "command_close";

    /**
     * Id passed to startForeground for the tracking notification.
     */
    public final static int NOTIFICATION_TRACKING_ID = 999;

    /**
     * Schedules delayed stopping of the service and of its foreground state; created in onCreate
     * before anything that calls it.
     */
    private DelayedStopServiceHandler stopServiceHandler;

    /**
     * True while the service is expected to be in the foreground. showLocalNotification drops
     * non-forced notifications while it is false, and onDestroy uses it to decide on the
     * still-running alert.
     */
    private boolean runningForeground;

    private OfflineRegionDownloadUtil offlineRegionDownloadUtil;
    private LocationSyncJob locationSyncJob;

    /**
     * The three observers are registered on their sync URIs in onCreate and unregistered in
     * onDestroy, so they only receive changes while the service is alive.
     */
    private HubContentResolver hubContentResolver = new HubContentResolver();
    private BeaconContentResolver beaconContentResolver = new BeaconContentResolver();
    private FenceContentResolver fenceContentResolver = new FenceContentResolver();
    /**
     * Notification time out.
     * We store the time for the diferent notifications title.
     * If exceed the time out, allow to show the new notification.
     */
    private HashMap<String, Long> notificationTimeOut;


    @Override
    public void onCreate() {
        super.onCreate();

        Log.i(TAG, "------------------ App Started ------------------");

        // Must exist before the event receiver is registered, because onEvent and
        // isForegroundEnable call it.
        stopServiceHandler = new DelayedStopServiceHandler(this);

        // The channel has to exist before any notification that uses its id is posted, including
        // the foreground one.
        initializeNotificationChannel();

        // Maps a notification title to the earliest time in milliseconds at which that title may
        // be shown again. It is created before registering for events because
        // showLocalNotification reads it.
        notificationTimeOut = new HashMap<>();
        runningForeground = false;

        // Registration comes before the controllers start, so events they post during start can
        // reach onEvent.
        EventBus.registerAnnotatedReceiver(this);

        PhoneController.instance().start();
        BluetoothMainController.instance().start();
        FenceController.instance().start();

        /** Schedule job tasks **/
        DownloadOfflineAssistJob.scheduleJob();
        DownloadOnlineAssistJob.scheduleJob();

        // Sync refresh started here is stopped with SyncUtils.StopRefresh in onDestroy.
        SyncUtils.StartRefresh();

        locationSyncJob = new LocationSyncJob();
        locationSyncJob.start();

        getContentResolver().registerContentObserver(SyncUtils.HUB_CONTENT_URI, true, hubContentResolver);
        getContentResolver().registerContentObserver(SyncUtils.BEACON_CONTENT_URI, true, beaconContentResolver);
        getContentResolver().registerContentObserver(SyncUtils.FENCE_CONTENT_URI, true, fenceContentResolver);

        // Removes history, history-entry and activity rows older than the date given by
        // DateUtils.getDate(-30), then trims the log files.
        clearOldEntries();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "------------------ App Stopped ------------------");

        // If the service is torn down while still tracking in the foreground, the user gets an
        // alert and the same notification is stored in the notification list.
        if (runningForeground) {
            Notification notification = new Notification(NotificationType.APP_STILL_RUNNING);
            NotificationUtils.showAlertNotification(notification);

            NotificationDataManager notificationDataManager = Injector.getDependency(this, NotificationDataManager.class);
            notificationDataManager.create(notification);
        }

        // Only the online-assist job is cancelled here.
        DownloadOnlineAssistJob.cancelJob();

        // Controllers are stopped in the reverse order of their start in onCreate.
        FenceController.instance().stop();
        BluetoothMainController.instance().stop();
        PhoneController.instance().stop();

        EventBus.unregisterAnnotatedReceiver(this);

        SyncUtils.StopRefresh();

        if (locationSyncJob != null) {
            locationSyncJob.stop();
        }

        if (notificationTimeOut != null) {
            notificationTimeOut.clear();
        }

        // Clears the live hub and beacon state, so stale connection and tracking flags do not
        // carry into the next session.
        HubDataManager hubDataManager = Injector.getDependency(this, HubDataManager.class);
        hubDataManager.resetAll();
        BeaconDataManager beaconDataManager = Injector.getDependency(this, BeaconDataManager.class);
        beaconDataManager.resetAll();

        getContentResolver().unregisterContentObserver(hubContentResolver);
        getContentResolver().unregisterContentObserver(beaconContentResolver);
        getContentResolver().unregisterContentObserver(fenceContentResolver);

        AnalyticsTrackers.getInstance().flush();

        // Passing true also removes the tracking notification.
        stopForeground(true);

        SyncActivityService.stop(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command first calls the handler with stopDelay(2, 0L). The close and stop
        // commands below then schedule stopDelay(0, …) with their own delays.
        stopServiceHandler.stopDelay(2, 0L);

        String cmd = null;
        // With START_STICKY the system may recreate the service and call this with a null intent,
        // so the command stays null and no stop is scheduled.
        if (intent != null) {
            cmd = intent.getStringExtra(EXTRA_CMD);

            // Handle notification intents
            if (CMD_CLOSE.equals(cmd)) {
                // The close command stops the service after one second.
                stopServiceHandler.stopDelay(0, 1000L);
            }else if (CMD_STOP.equals(cmd) && !hasDevicesConnected()) {
                // The stop command is honoured only when no hub and no beacon is connected, and
                // then stops the service after 30 seconds. With a device connected it is ignored.
                stopServiceHandler.stopDelay(0, 30000L);
            }
        }
        Log.d(TAG, "onStartCommand - CMD: " + cmd);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients interact through start commands and the event bus.
        return null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved()");
        // Removing the app's task also ends the service, which runs the full teardown in
        // onDestroy.
        this.stopSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Log.d(TAG, "onLowMemory()");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Log.d(TAG, "onTrimMemory - " + level);
    }

    @ReceiveEvents(name = {
            "trigger.event.notification.low_battery",
            "trigger.event.notification.device_connected",
            "trigger.event.notification.device_disconnected",
            "trigger.event.notification.enter_fence",
            "trigger.event.notification.leave_fence",
            "trigger.event.notification.guardian_connected",
            "trigger.event.notification.guardian_disconnected",
            "trigger.event.notification.findster.status_changed"
    })
    public synchronized void onEvent(String event, Object object) {
        // A null notification at the end means nothing is shown. force lets a notification through
        // even when the service is not in the foreground.
        Notification notification = null;
        boolean force = false;

        switch (event) {
            // If the object is neither a Beacon nor a Hub, the notification is still built, with
            // empty title and description.
            case "trigger.event.notification.low_battery":
                String title = "";
                String description = "";
                if (object instanceof Beacon) {
                    Beacon beacon = (Beacon) object;
                    title = String.format(NotificationType.LOW_BATTERY.notificationTitle(), beacon.getName());
                    description = String.format(NotificationType.LOW_BATTERY.notificationDescription(), beacon.getName() + "\u2019s module");
                } else if (object instanceof Hub) {
                    title = String.format(NotificationType.LOW_BATTERY.notificationTitle(), "Guardian");
                    description = String.format(NotificationType.LOW_BATTERY.notificationDescription(), "this module");
                }
                notification = new Notification(title, description, NotificationType.LOW_BATTERY);
                /** Always notify Low Battery */
                force = true;
                break;

            // The beacon is treated as connected when foreground is re-evaluated, and phone
            // location updates start. The method then returns without a notification unless the
            // beacon is in tracking mode.
            case "trigger.event.notification.device_connected":
                Beacon beacon = (Beacon) object;
                notification = new Notification(
                        String.format(NotificationType.DEVICE_CONNECTED.notificationTitle(), beacon.getName()),
                        NotificationType.DEVICE_CONNECTED.notificationDescription(),
                        NotificationType.DEVICE_CONNECTED
                );
                isForegroundEnable(beacon, true);
                PhoneController.instance().startLocationsUpdates();
                if (!beacon.isTrackingMode()) return;
                break;

            case "trigger.event.notification.device_disconnected":
                // beacon, title, description and later type are declared in earlier cases. Java's
                // switch scope lets later cases reuse them, so they are reassigned here rather
                // than redeclared.
                beacon = (Beacon) object;
                // A disconnect notification is only built while Bluetooth is on. With Bluetooth
                // off, notification stays null and the Bluetooth state handler covers the
                // situation.
                if (ConnectivityUtils.isBluetoothOn(this)) {
                    NotificationType type;
                    title = "";
                    description = "";
                    // 999 is the battery value the existing comment marks as no battery. That case
                    // is forced through like a low-battery alert.
                    if (beacon.getBattery() == 999) {//No battery
                        title = ResourceUtils.getString(R.string.notification_findster_disconnected_no_battery_title);
                        description = ResourceUtils.getString(R.string.notification_findster_disconnected_no_battery_description);
                        type = NotificationType.DEVICE_NO_BATTERY;
                        /** Always notify Low Battery */
                        force = true;
                    } else {
                        if (!beacon.isTurnedOff()) {
                            HubDataManager hubDataManager = Injector.getDependency(this, HubDataManager.class);
                            Hub connectedHub = hubDataManager.getConnectedHub();
                            // A beacon that is not turned off gets different wording depending on
                            // whether a guardian hub is still connected. The type is
                            // DEVICE_DISCONNECTED in both branches.
                            if (connectedHub == null) {// Guardian is disconnected.
                                title = ResourceUtils.getString(R.string.notification_findster_disconnected_guardian_disconnected_title);
                                description = ResourceUtils.getString(R.string.notification_findster_disconnected_guardian_disconnected_description);
                                type = NotificationType.DEVICE_DISCONNECTED;
                            } else {
                                title = ResourceUtils.getString(R.string.notification_findster_disconnected_title);
                                description = ResourceUtils.getString(R.string.notification_findster_disconnected_description);
                                type = NotificationType.DEVICE_DISCONNECTED;
                            }
                        } else {
                            title = ResourceUtils.getString(R.string.notification_findster_disconnected_turned_off_title);
                            description = ResourceUtils.getString(R.string.notification_findster_disconnected_turned_off_description);
                            type = NotificationType.DEVICE_DISCONNECTED;
                            /** Always notify when turned off */
                            force = true;
                        }
                    }
                    // The title is formatted with the beacon name; the description is used
                    // unformatted.
                    notification = new Notification(String.format(title, beacon.getName()), description, type);
                }
                // False overrides the beacon's stored connection state in the foreground check,
                // and location updates stop.
                isForegroundEnable(beacon, false);
                PhoneController.instance().stopLocationsUpdates();
                // Returns without a notification unless it is forced (no battery or turned off) or
                // the beacon is in tracking mode.
                if (!force && !beacon.isTrackingMode()) return;
                break;

            case "trigger.event.notification.enter_fence":
            case "trigger.event.notification.leave_fence":
                FenceNotificationHelper fenceNotificationHelper = (FenceNotificationHelper) object;
                NotificationType type = null;
                // The fence type and the event name together pick one of six notification types.
                // Any other fence type leaves type null, so no notification is shown.
                if (fenceNotificationHelper.getFence().getType() == Fence.Type.DANGER_ZONE) {
                    if (event.equals("trigger.event.notification.enter_fence")) {
                        type = NotificationType.ENTER_DANGER_ZONE;
                    } else {
                        type = NotificationType.LEAVE_DANGER_ZONE;
                    }
                } else if (fenceNotificationHelper.getFence().getType() == Fence.Type.CIRCULAR) {
                    if (event.equals("trigger.event.notification.enter_fence")) {
                        type = NotificationType.ENTER_VIRTUAL_LEASH;
                    } else {
                        type = NotificationType.LEAVE_VIRTUAL_LEASH;
                    }
                } else if (fenceNotificationHelper.getFence().getType() == Fence.Type.SAFE_ZONE) {
                    if (event.equals("trigger.event.notification.enter_fence")) {
                        type = NotificationType.ENTER_SAFE_ZONE;
                    } else {
                        type = NotificationType.LEAVE_SAFE_ZONE;
                    }
                }

                description = "";
                if (type != null) {
                    // Virtual-leash descriptions take only the beacon name; danger-zone and
                    // safe-zone descriptions take the beacon name and then the fence name.
                    if (type == NotificationType.ENTER_VIRTUAL_LEASH || type == NotificationType.LEAVE_VIRTUAL_LEASH) {
                        description = String.format(type.notificationDescription(), fenceNotificationHelper.getBeacon().getName());
                    } else {
                        description = String.format(type.notificationDescription(),
                                fenceNotificationHelper.getBeacon().getName(), fenceNotificationHelper.getFence().getName());
                    }
                    notification = new Notification(String.format(type.notificationTitle(), fenceNotificationHelper.getBeacon().getName()), description, type);
                }
                break;

            case "trigger.event.notification.guardian_connected":
                notification = new Notification(NotificationType.GUARDIAN_CONNECTED);
                // Guardian events pass null for both arguments. The check then relies only on the
                // stored hub and beacon states, and may stop the foreground outright.
                isForegroundEnable(null, null);
                break;

            case "trigger.event.notification.guardian_disconnected":
                if (ConnectivityUtils.isBluetoothOn(this)) {
                    Hub hub = (Hub) object;
                    if (hub.getBattery() == 999) {//No battery
                        title = ResourceUtils.getString(R.string.notification_guardian_disconnected_no_battery_title);
                        description = ResourceUtils.getString(R.string.notification_guardian_disconnected_no_battery_description);
                        type = NotificationType.DEVICE_NO_BATTERY;
                        /** Always notify Low Battery */
                        force = true;
                    } else {
                        if (!hub.isTurnedOff()) {
                            // The absolute RSSI decides the wording for a hub that is not off. For
                            // example, RSSI -80 gives 80 > 75, so the out-of-range text with
                            // BLUETOOTH_DISCONNECTED is used; RSSI -60 gives the plain
                            // guardian-disconnected text.
                            if (Math.abs(hub.getRssi()) > 75) {
                                title = ResourceUtils.getString(R.string.notification_guardian_disconnected_out_of_range_title);
                                description = ResourceUtils.getString(R.string.notification_guardian_disconnected_out_of_range_description);
                                type = NotificationType.BLUETOOTH_DISCONNECTED;
                            } else {
                                title = ResourceUtils.getString(R.string.notification_guardian_disconnected_title);
                                description = ResourceUtils.getString(R.string.notification_guardian_disconnected_description);
                                type = NotificationType.GUARDIAN_DISCONNECTED;
                            }
                        } else {
                            title = ResourceUtils.getString(R.string.notification_guardian_disconnected_turned_off_title);
                            description = ResourceUtils.getString(R.string.notification_guardian_disconnected_turned_off_description);
                            type = NotificationType.GUARDIAN_DISCONNECTED;
                            /** Always notify when turned off */
                            force = true;
                        }
                    }
                    notification = new Notification(title, description, type);
                }
                // Foreground is re-evaluated even when Bluetooth is off and no notification was
                // built.
                isForegroundEnable(null, null);
                break;
            case "trigger.event.notification.findster.status_changed":
                // A status change only re-evaluates the foreground state and never produces a
                // notification.
                isForegroundEnable(null, null);
                return;
        }
        showLocalNotification(notification, force);
    }

    @ReceiveEvents(name = "trigger.event.bluetooth.state_changed")
    private void bluetoothStateChanged(String event, int value) {
        // When Bluetooth is fully off, live device data is cleared. The foreground is dropped at
        // once and the service is scheduled to stop after 60 seconds. runningForeground is cleared
        // first, so later non-forced notifications are suppressed.
        if (value == BluetoothAdapter.STATE_OFF) {
            /** Clear all the Live updated **/
            Context context = Injector.getApplicationContext();
            BeaconDataManager beaconDataManager = Injector.getDependency(context, BeaconDataManager.class);
            beaconDataManager.resetAll();
            HubDataManager hubDataManager = Injector.getDependency(context, HubDataManager.class);
            hubDataManager.resetAll();

            /** Stop Foreground an Service **/
            runningForeground = false;
            stopServiceHandler.stopForegroundDelay(0L);
            stopServiceHandler.stopDelay(0, 60000L);
            Log.d(TAG, "Stop Foreground now, and Service in 60 seg");
        } else if (value == BluetoothAdapter.STATE_TURNING_OFF) {
            // While Bluetooth is turning off, a warning is raised only if a device is connected
            // and some beacon is in tracking mode. It is not forced, so it appears only while
            // running in the foreground.
            if (hasDevicesConnected() && hasDevicesInTrackingMode()) {
                Notification notification = new Notification(NotificationType.BLUETOOTH_DISCONNECTED);
                showLocalNotification(notification, false);
            }
        }
    }

    @ReceiveEvents(name = "trigger.event.findster.task.started")
    public void onFindterTaskChanged(String eventName, FindsterTask findsterTask) {

        // The activity sync service starts only for ACTIVITY_SYNC tasks and only while the app UI
        // is in the foreground. onDestroy stops it.
        if (findsterTask != null && findsterTask.getTaskType() == TaskType.ACTIVITY_SYNC) {
            if (Foreground.get().isForeground()) {
                SyncActivityService.start(this);
            }
        }
    }

    private void showLocalNotification(Notification notification, boolean force) {
        // Checks in order: a null notification, the foreground or force rule, the user's
        // preference for this type, then the per-title timeout. The first failing check drops the
        // notification silently.
        if (notification == null) return;
        if (!runningForeground && !force) return;

        Preferences preferences = new Preferences();
        if (!preferences.isNotificationEnabled(notification.getType())) {
            Log.d("Notification", "Notifications " + notification.getType() + " disable.");
            return;
        }

        Calendar calendar = Calendar.getInstance();
        // Throttling is keyed by title, not by type. For example, with a type timeout of 60 s, a
        // notification shown at 10:00:00 blocks the same title until 10:01:00. Blocked attempts do
        // not extend the window, because the map is only updated when one is shown.
        if (notificationTimeOut.containsKey(notification.getTitle())) {
            long time = notificationTimeOut.get(notification.getTitle());
            if (calendar.getTimeInMillis() < time) return;
        }

        calendar.add(Calendar.SECOND, notification.getType().timeOutSeconds());
        notificationTimeOut.put(notification.getTitle(), calendar.getTimeInMillis());

        // Each notification that passes is stored first. It is then either posted as a sticky
        // event for the visible UI or shown as a system alert when the app is in the background,
        // never both.
        NotificationDataManager notificationDataManager = Injector.getDependency(this, NotificationDataManager.class);
        notificationDataManager.create(notification);

        if (Foreground.get().isForeground()) {
            EventBus.postEventSticky("trigger.event.new_notification", notification);
        } else {
            NotificationUtils.showAlertNotification(notification);
        }

        // Each shown notification is also tracked as an analytics event in the notification
        // category, with its type description and message.
        AnalyticsBuilder eventBuilder = new AnalyticsBuilder("")
                .setCategory("notification")
                .setProperty("title", notification.getType().description())
                .setProperty("description", notification.getMessage());
        AnalyticsTrackers.getInstance().trackEvent(eventBuilder.get());
        Log.d("Notification", notification.getTitle() + " - " + notification.getMessage());
    }

    /**
     * Builds the tracking notification on the channel created in initializeNotificationChannel.
     * Tapping it opens HomeActivity with the extra type set to live_tracking.
     */
    private NotificationCompat.Builder getPendingNotification(String text) {
        // Use a Builder for convenience to create a Notification object.
        CharSequence title = getText(R.string.app_name);

        // The PendingIntent to launch our activity if the user selects this notification
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("type", "live_tracking");
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);

        return new NotificationCompat.Builder(this, ResourceUtils.getString(R.string.notification_id_channel))
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setContentIntent(contentIntent);
    }

    /**
     * Sets up notification channels for Android O and above
     */
    private void initializeNotificationChannel() {
        // Notification channels only exist from Android O, so older versions skip this.
        if (!VersionUtils.isAtLeastO()) {
            return;
        }

        CharSequence name = "Notifications";

        NotificationChannel channel = new NotificationChannel(ResourceUtils.getString(R.string.notification_id_channel), name, NotificationManager.IMPORTANCE_DEFAULT);

        String description = ResourceUtils.getString(R.string.app_name);
        channel.setDescription(description);

        channel.enableLights(false);
        channel.enableVibration(true);
        // The vibration pattern alternates 200 ms steps of off and on time.
        channel.setVibrationPattern(new long[]{200,200,200,200});

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Decides whether the service should be foreground and starts or stops it accordingly.
     * beaconToValidate and validateValue let the caller override one beacon's connection state
     * before the stored data reflects it. The shown callers pass both as null or both as non-null.
     */
    private void isForegroundEnable(Beacon beaconToValidate, Boolean validateValue) {
        stopServiceHandler.stopDelay(2, 0L);

        // Starts from the validated beacon's tracking mode. So a tracking beacon passed with false
        // still yields foreground true even if the loop finds nothing.
        boolean foreground = false;

        if (beaconToValidate != null) {
            foreground = beaconToValidate.isTrackingMode();
        }

        HubDataManager hubDataManager = Injector.getDependency(this, HubDataManager.class);
        Hub guardian = hubDataManager.getConnectedHub();
        // A hub in charging mode counts as no guardian for this decision.
        if (guardian != null && guardian.isChargingMode()) {
            guardian = null;
        }

        BeaconDataManager beaconDataManager = Injector.getDependency(this, BeaconDataManager.class);

        for (Beacon beacon : beaconDataManager.getBeacons()) {
            boolean connected;
            // Beacons are matched with equals, and the passed instance and value replace the
            // stored ones. validateValue is unboxed here, so it must be non-null whenever
            // beaconToValidate is.
            if (beacon.equals(beaconToValidate)) {
                beacon = beaconToValidate;
                connected = validateValue;
            } else {
                connected = beacon.isConnected();
            }
            // One beacon is enough: it must be in tracking mode and not turned off, and either a
            // guardian is active or the beacon counts as connected.
            if ((guardian != null || connected) && beacon.isTrackingMode() && !beacon.isTurnedOff()) {
                foreground = true;
                break;
            }
        }

        // Without an active guardian and without an override (guardian or status events) and with
        // nothing to track, the foreground is stopped even if runningForeground is already false.
        if (guardian == null && validateValue == null && !foreground) {
            // Stop Foreground
            Log.d(TAG, "Stop Foreground");
            stopServiceHandler.stopForegroundDelay(0L);
        } else if (runningForeground != foreground && !foreground) {
            // Stop Foreground
            Log.d(TAG, "Stop Foreground");
            stopServiceHandler.stopForegroundDelay(0L);
        } else if (runningForeground != foreground) {
            // Start Foreground
            Log.d(TAG, "Start Foreground");
            NotificationCompat.Builder builder = getPendingNotification("Currently tracking a walk");
            startForeground(NOTIFICATION_TRACKING_ID, builder.build());
        } else {
            Log.d(TAG, "runningForeground = " + runningForeground);
        }
        // The flag is updated after the action, so the comparisons above use the previous state.
        runningForeground = foreground;
    }

    /**
     * True if a hub is connected or any beacon reports connected. Used by the stop command and by
     * the Bluetooth turning-off warning.
     */
    private boolean hasDevicesConnected() {
        HubDataManager hubDataManager = Injector.getDependency(this, HubDataManager.class);
        if (hubDataManager.getConnectedHub() != null) return true;

        BeaconDataManager beaconDataManager = Injector.getDependency(this, BeaconDataManager.class);
        for (Beacon beacon : beaconDataManager.getBeacons()) {
            if (beacon.isConnected()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Unlike the foreground check, this ignores connection and turned-off state and only looks for
     * any beacon in tracking mode.
     */
    private boolean hasDevicesInTrackingMode() {
        BeaconDataManager beaconDataManager = Injector.getDependency(this, BeaconDataManager.class);
        for (Beacon beacon : beaconDataManager.getBeacons()) {
            if (beacon.isTrackingMode()) return true;
        }
        return false;
    }

    private void clearOldEntries() {
        Date date = DateUtils.getDate(-30);

        HistoryManager historyManager = Injector.getDependency(this, HistoryManager.class);
        historyManager.deleteOldEntries(date);

        HistoryEntryManager historyEntryManager = Injector.getDependency(this, HistoryEntryManager.class);
        historyEntryManager.deleteOldEntries(date);

        ActivityDataManager activityDataManager = Injector.getDependency(this, ActivityDataManager.class);
        activityDataManager.deleteOldEntries(date);

        // Failures while trimming logs are swallowed so that they cannot break service creation.
        try {
            deleteOldLogs();
        }catch (Exception ignore){}
    }

    private void deleteOldLogs() {
        File[] files = FileLogger.getLogFiles(getApplicationContext());
        if(files.length == 0) return;

        // The cap is 40,000,000 bytes for all log files together.
        final long maxSize = ((long)4 * 10000000);
        long sum = 0;

        for(File file : files) {
            sum += file.length();
        }

        // Files are removed from the start of the returned array until the total fits. For
        // example, sizes 30 MB, 15 MB and 5 MB sum to 50 MB, so only the first is deleted, leaving
        // 20 MB.
        int i = 0;
        while (i < files.length && sum > maxSize) {
            File file = files[i];
            sum -= file.length();
            if(file.exists()) {
                Log.e(TAG, "Delete Log: " + file.getName() + ", Delete: " + file.delete());
            }
            i++;
        }
    }

    /**
     * Utils methods
     */

    public static void start(Context context, String cmd) {
        // Starting an already running service only delivers a new command to onStartCommand;
        // onCreate runs once per service instance.
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra(EXTRA_CMD, cmd);
        context.startService(intent);
    }

    public static void stop(Context context) {
        // Stopping leads to onDestroy, which performs the full teardown.
        context.stopService(new Intent(context, MainService.class));
    }

    public class BluetoothServiceBinder extends Binder {
        /**
         * Returns the enclosing service instance.
         */
        public MainService getService() {
            return MainService.this;
        }
    }

}
