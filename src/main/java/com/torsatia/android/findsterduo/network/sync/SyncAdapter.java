/*
 * Reconciles the signed-in user's hubs, beacons and fences between the remote service and the
 * local content provider, then syncs profile, preferences, statistics, firmware info and home
 * location, and uploads unsent tracking, activity and history data. sync fetches one RemoteAccount
 * snapshot, and each table reconciler walks the local rows, matches them to remote records by
 * address or uid, and removes each matched record from the remote list so that the leftovers are
 * the remote records to insert locally. Remote create, update and delete calls run at once during
 * the walk, while local row changes are collected in one shared operation list and applied in a
 * single batch. The preSync flag decides whether profile and preferences are pulled into the
 * device or pushed, and whether the upload steps run at all.
 */
package com.torsatia.android.findsterduo.network.sync;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.data.remote.RemoteAccount;
import com.torsatia.android.findsterduo.data.remote.RemoteFence;
import com.torsatia.android.findsterduo.data.remote.RemoteFindster;
import com.torsatia.android.findsterduo.data.remote.RemoteFindsterBreed;
import com.torsatia.android.findsterduo.data.remote.RemoteGameNotifications;
import com.torsatia.android.findsterduo.data.remote.RemoteGuardian;
import com.torsatia.android.findsterduo.data.remote.RemoteHomeLocation;
import com.torsatia.android.findsterduo.data.remote.RemotePreferences;
import com.torsatia.android.findsterduo.data.remote.RemotePreferencesNotifications;
import com.torsatia.android.findsterduo.data.remote.RemoteProfile;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.LL;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

public class SyncAdapter extends AbstractThreadedSyncAdapter {

    private final String TAG = getClass().getSimpleName();
    /**
     * Kept from the constructor's context and used only to apply the collected batch of provider
     * operations.
     */
    private ContentResolver mContentResolver;

    public SyncAdapter(Context context) {
        // Per the AbstractThreadedSyncAdapter constructor, this enables auto-initialization and
        // disallows parallel syncs, so the framework runs at most one onPerformSync at a time for
        // this adapter.
        super(context, true, false);
        this.mContentResolver = context.getContentResolver();
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider, SyncResult syncResult) {
        // The framework-driven sync runs only when didSignIn returns false, and always takes the
        // non-preSync path, which pushes preferences and uploads tracking, activity and history.
        if (!new Preferences().didSignIn()) {
            sync(syncResult, false);
        }
    }

    /**
     * Order matters: the three table reconcilers only queue local changes into operations, so the
     * batch must be applied after all of them and before later steps read the tables. With preSync
     * true, profile photo and preferences are pulled into the device and breeds are fetched; with
     * preSync false, preferences are pushed and the upload steps and rating check run.
     */
    public void sync(SyncResult syncResult, boolean preSync) {
        RestClient restClient = RestClient.instance();
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        RemoteAccount remoteData;

        try {
            remoteData = restClient.syncAll();
        } catch (IOException e) {
            Log.e(TAG, e);
            // If the account cannot be fetched, nothing else is synced, and syncResult records an
            // I/O error.
            syncResult.stats.numIoExceptions++;
            return;
        }

        // Store NPS day 0
        if (!remoteData.getGuardians().isEmpty() && remoteData.getGuardians().get(0).created_at != null) {
            Date nps_day_0 = remoteData.getGuardians().get(0).created_at;
            long value = nps_day_0.getTime();
            Preferences preferences = new Preferences();
            preferences.setNpsDay0(value);
            Log.i(TAG, "NPS moment 0: " + nps_day_0.toString() + " (" + value + ")");
        }

        // Hubs
        syncHubs(restClient, remoteData.getGuardians(), syncResult, operations);
        // Beacons
        syncBeacons(restClient, remoteData.getFindsters(), syncResult, operations);
        // Fences
        syncFences(restClient, remoteData.getFences(), syncResult, operations);

        // Apply collected local changes
        try {
            // All hub, beacon and fence table changes go to the provider in one batch, after every
            // remote call above has run. If the batch fails, the error is logged and recorded in
            // syncResult, and the remaining steps still run.
            mContentResolver.applyBatch("com.torsatia.android.findsterduo.provider", operations);
        } catch (RemoteException | OperationApplicationException e) {
            Log.e(TAG, e.getMessage());
            syncResult.databaseError = true;
        }

        // Sync profile
        syncProfile(remoteData.profile, preSync);
        // Sync preferences
        syncPreferences(remoteData.preferences, preSync);
        // Fetch statistics for each findster
        syncFindsterData();

        // Fetch latest Trinity firmware info
        syncFirmware();

        // Sync home location
        syncHomeLocation();

        // During a preSync, getBreeds is called with a null argument and its result is not used
        // here.
        if (preSync) {
            RestClient.instance().getBreeds(null);
        } else {
            syncTracking();
            syncActivity();
            syncOldData();
            if (remoteData.showRateAppDialog()) {
                Log.i(TAG, "Will show rating popup");
                EventBus.postEventSticky("trigger.event.app.show_rating_dialog");
            }
        }
    }

    /**
     * Cases per local hub: no remote match and not deleted means it is uploaded if it has never
     * had a remote id (-1), otherwise it is marked for deletion locally. A matched hub takes the
     * remote battery profile and id when needed, then the newer updated_at wins. For example, a
     * local time of 1000 ms against a remote time of 900 ms pushes the local hub, while 900
     * against 1000 queues a local write, and equal times change nothing.
     */
    private void syncHubs(RestClient restClient, List<RemoteGuardian> remoteGuardians, SyncResult syncResult,
                          ArrayList<ContentProviderOperation> operations) {
        HubDataManager hubDataManager = Injector.getDependency(getContext(), HubDataManager.class);
        List<Hub> localHubs = hubDataManager.readAll(hubDataManager.select());
        RemoteGuardian match;

        for (Hub localHub : localHubs) {

            // find remote hub for local hub
            match = null;
            // Linear search over the remote list for every local hub, so the cost grows with local
            // count times remote count; a hub whose address matches no remote mac counts as
            // unmatched.
            for (RemoteGuardian remoteGuardian : remoteGuardians) {
                if (localHub.mAddress.equals(remoteGuardian.mac)) {
                    match = remoteGuardian;
                    break;
                }
            }

            ContentProviderOperation.Builder builder;
            if (match == null) {
                Log.i(TAG, "Remote Guardian does not exist");
                if (!localHub.deleted) {
                    // A remote id of -1 marks a hub that has never been created on the server, so
                    // it is uploaded; a hub with a real remote id but no remote match is treated
                    // as removed remotely.
                    if (localHub.mRemoteID == -1L) {
                        Log.i(TAG, "Create Remote " + localHub.toString());
                        restClient.createHub(localHub);
                    } else {
                        hubDataManager.markForDeletion(localHub);
                    }
                }
            } else {
                // found remote hub

                // remove from list
                remoteGuardians.remove(match);

                // update battery profile
                if (localHub.getBatteryProfile() != null && !localHub.getBatteryProfile().equals(match.battery_profile)) {
                    localHub.setBatteryProfile(match.battery_profile);
                    hubDataManager.update(localHub);
                }

                // update local hub
                if (localHub.mRemoteID == -1L) {
                    // Links a hub created locally to its server record so later syncs see it as
                    // already uploaded.
                    localHub.mRemoteID = match.id.intValue();
                    hubDataManager.update(localHub);
                }

                // compare updated dates
                if (localHub.mUpdatedAt.after(match.updated_at)) {
                    if (localHub.deleted) {
                        Log.i(TAG, "Delete Remote " + localHub.toString());
                        restClient.deleteHub(localHub);
                    } else {
                        Log.i(TAG, "Update Remote " + localHub.toString());
                        restClient.updateHub(localHub);
                    }
                } else if (localHub.mUpdatedAt.before(match.updated_at)) {
                    Log.i(TAG, "Update Local " + localHub.toString());
                    // When the remote copy is newer and the local row is flagged deleted, the
                    // remote values are written with an insert rather than an update of that row;
                    // otherwise the existing row, addressed by its local id, is updated.
                    if (localHub.deleted) {
                        syncResult.stats.numInserts += 1;
                        builder = ContentProviderOperation.newInsert(SyncUtils.HUB_CONTENT_URI);
                    } else {
                        syncResult.stats.numUpdates += 1;
                        builder = ContentProviderOperation.newUpdate(SyncUtils.HUB_CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(localHub.id)).build());
                    }
                    mapGuardianToBuild(builder, match);
                    operations.add(builder.build());
                }
            }
        }

        // add new remote hubs
        for (RemoteGuardian remoteGuardian : remoteGuardians) {
            Log.i(TAG, "Create Local " + remoteGuardian.toString());
            syncResult.stats.numInserts += 1;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyncUtils.HUB_CONTENT_URI);
            mapGuardianToBuild(builder, remoteGuardian);
            operations.add(builder.build());
        }
    }

    /**
     * Same reconciliation as syncHubs, applied to beacons matched by mac. The differences are that
     * a new local beacon is only uploaded when at least one hub exists and is attached to the
     * first one, linking a local beacon also stores its remote hub and owner ids, and a local-wins
     * update also uploads the beacon photo.
     */
    private void syncBeacons(RestClient restClient, List<RemoteFindster> remoteFindsters, SyncResult syncResult,
                             ArrayList<ContentProviderOperation> operations) {
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> localBeacons = beaconDataManager.readAll(beaconDataManager.select());
        RemoteFindster match;

        for (Beacon localBeacon : localBeacons) {

            // find remote beacon for local beacon
            match = null;
            for (RemoteFindster remoteFindster : remoteFindsters) {
                if (localBeacon.mAddress.equals(remoteFindster.mac)) {
                    match = remoteFindster;
                    break;
                }
            }

            ContentProviderOperation.Builder builder;
            if (match == null) {
                Log.i(TAG, "Remote Findster does not exist");
                if (!localBeacon.deleted) {
                    if (localBeacon.mRemoteID == -1L) {
                        HubDataManager hubDataManager = Injector.getDependency(getContext(), HubDataManager.class);
                        List<Hub> hubs = hubDataManager.getHubs();
                        // With no hubs, the unmatched beacon is left as is and is tried again on
                        // the next sync.
                        if (hubs.size() > 0) {
                            Log.i(TAG, "Create Remote " + localBeacon.toString());
                            restClient.createBeacon(localBeacon, hubs.get(0));
                        }
                    } else {
                        beaconDataManager.markForDeletion(localBeacon);
                    }
                }

            } else {
                // found remote beacon

                // remove from list
                remoteFindsters.remove(match);

                // update battery profile
                if (localBeacon.getBatteryProfile() != null && !localBeacon.getBatteryProfile().equals(match.battery_profile)) {
                    localBeacon.setBatteryProfile(match.battery_profile);
                    beaconDataManager.update(localBeacon);
                }

                // update local beacon
                if (localBeacon.mRemoteID == -1L) {
                    // Besides the remote id, the owning guardian and user ids are copied so the
                    // local row points at its server hub and owner.
                    localBeacon.mRemoteID = match.id;
                    localBeacon.mRemoteHubID = match.guardian.intValue();
                    localBeacon.mRemoteUserID = match.owner.intValue();
                    beaconDataManager.update(localBeacon);
                }

                // compare updated dates
                if (localBeacon.mUpdatedAt.after(match.updated_at)) {
                    if (localBeacon.deleted) {
                        Log.i(TAG, "Delete Remote " + localBeacon.toString());
                        restClient.deleteBeacon(localBeacon);
                    } else {
                        Log.i(TAG, "Update Remote " + localBeacon.toString());
                        restClient.updateBeacon(localBeacon);
                        // The photo is uploaded separately after the beacon fields, only when the
                        // local beacon is newer and not deleted.
                        restClient.updateBeaconPhoto(localBeacon);
                    }
                } else if (localBeacon.mUpdatedAt.before(match.updated_at)) {
                    Log.i(TAG, "Update Local " + localBeacon.toString());
                    // As with hubs, a deleted local beacon whose remote copy is newer gets an
                    // insert of the remote values instead of an update of its row.
                    if (localBeacon.deleted) {
                        syncResult.stats.numInserts += 1;
                        builder = ContentProviderOperation.newInsert(SyncUtils.BEACON_CONTENT_URI);
                    } else {
                        syncResult.stats.numUpdates += 1;
                        builder = ContentProviderOperation.newUpdate(SyncUtils.BEACON_CONTENT_URI.buildUpon()
                                .appendPath(String.valueOf(localBeacon.id)).build());
                    }
                    mapFindsterToBuild(builder, match);
                    operations.add(builder.build());
                }
            }
        }

        // add new remote beacons
        for (RemoteFindster remoteFindster : remoteFindsters) {
            Log.i(TAG, "Create Local " + remoteFindster.toString());
            syncResult.stats.numInserts += 1;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyncUtils.BEACON_CONTENT_URI);
            mapFindsterToBuild(builder, remoteFindster);
            operations.add(builder.build());
        }
    }

    /**
     * Fences are matched by uid, not by address, and unlike hubs and beacons they are deleted from
     * the local table directly through batch operations. An unmatched fence is removed locally
     * when it is flagged deleted or already has a remote id, and is uploaded when it has neither;
     * a matched fence flagged deleted is deleted on the server whatever its timestamps.
     */
    private void syncFences(RestClient restClient, List<RemoteFence> remoteFences, SyncResult syncResult,
                            ArrayList<ContentProviderOperation> operations) {
        FenceDataManager dataManager = Injector.getDependency(getContext(), FenceDataManager.class);
        List<Fence> localFences = dataManager.readAll(dataManager.select());
        RemoteFence match;

        for (Fence localFence : localFences) {

            match = null;
            for (RemoteFence remoteFence : remoteFences) {
                if (localFence.uid.equals(remoteFence.uid)) {
                    match = remoteFence;
                    break;
                }
            }

            if (match == null) {
                // An unmatched deleted fence has nothing to remove remotely, so only its local row
                // is dropped.
                if (localFence.deleted) {
                    syncResult.stats.numDeletes += 1;
                    ContentProviderOperation.Builder builder =
                            ContentProviderOperation.newDelete(SyncUtils.FENCE_CONTENT_URI.buildUpon()
                                    .appendPath(String.valueOf(localFence.id)).build());
                    operations.add(builder.build());
                } else {
                    if (localFence.mRemoteID == -1L) {
                        restClient.createFence(localFence);
                    } else {
                        // A fence that once had a server record but no longer appears remotely is
                        // treated as deleted on the server and removed locally.
                        syncResult.stats.numDeletes += 1;
                        ContentProviderOperation.Builder builder =
                                ContentProviderOperation.newDelete(SyncUtils.FENCE_CONTENT_URI.buildUpon()
                                        .appendPath(String.valueOf(localFence.id)).build());
                        operations.add(builder.build());
                    }
                }
            } else {
                // remove match
                remoteFences.remove(match);

                // update local id
                if (localFence.mRemoteID == -1L) {
                    localFence.mRemoteID = match.id.intValue();
                    dataManager.update(localFence);
                }

                // The deleted flag is checked before timestamps, so a locally deleted fence is
                // always sent as a server delete even when the remote copy is newer.
                if (localFence.deleted) {
                    restClient.deleteFence(localFence);
                } else if (localFence.mUpdatedAt.after(match.updated_at)) {
                    restClient.updateFence(localFence);
                } else if (localFence.mUpdatedAt.before(match.updated_at)) {
                    // Only name, enable, coordinates and updated_at are refreshed from the server;
                    // the type and uid of an existing fence are left unchanged.
                    syncResult.stats.numUpdates += 1;
                    ContentProviderOperation.Builder builder =
                            ContentProviderOperation.newUpdate(SyncUtils.FENCE_CONTENT_URI.buildUpon()
                                    .appendPath(String.valueOf(localFence.id)).build())
                                    .withValue("name", match.name)
                                    .withValue("enable", match.active)
                                    .withValue("coordinates", match.coordinates)
                                    .withValue("updated_at", match.updated_at.getTime());
                    operations.add(builder.build());
                }
            }
        }

        // Remote fences with no local uid match are inserted with all columns, including type and
        // remote_id, which the update path does not write.
        for (RemoteFence remoteFence : remoteFences) {
            syncResult.stats.numInserts += 1;
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(SyncUtils.FENCE_CONTENT_URI)
                    .withValue("remote_id", remoteFence.id)
                    .withValue("uid", remoteFence.uid)
                    .withValue("name", remoteFence.name)
                    .withValue("enable", remoteFence.active)
                    .withValue("type", remoteFence.type)
                    .withValue("coordinates", remoteFence.coordinates)
                    .withValue("updated_at", remoteFence.updated_at.getTime());

            operations.add(builder.build());
        }

    }

    /**
     * Sync user's profile.
     */
    private void syncProfile(RemoteProfile remoteProfile, boolean preSync) {

        // A missing profile leaves both the photo and the verified flag untouched.
        if (remoteProfile == null) {
            return;
        }

        // if presync then pull user's photo from network if exists
        if (preSync && !TextUtils.isEmpty(remoteProfile.getImage())) {
            // The photo is fetched only during a preSync and only when the profile reports a
            // non-empty image.
            RestClient.instance().getUserPhoto();
        }

        // set verified
        Injector.getDependency(getContext(), AccountManager.class).setVerified(remoteProfile.isVerified());
    }

    /**
     * Sync user's preferences.
     */
    private void syncPreferences(RemotePreferences remotePreferences, boolean preSync) {

        // A missing preferences block skips both directions, so local preferences are neither
        // overwritten nor pushed.
        if (remotePreferences == null) {
            return;
        }

        // During a preSync the server values overwrite local preferences; otherwise the local
        // preferences are sent to the server.
        if (preSync) {
            Preferences preferences = new Preferences();

            RemotePreferencesNotifications notifications = remotePreferences.active_notifications;
            // Each notification group is applied only when present, so a missing group keeps the
            // current local switches.
            if (notifications != null) {
                preferences.setNotificationsEnabled(notifications.getLocal_notification_all_enabled());
                preferences.setNotificationEnabled(NotificationType.LOW_BATTERY, notifications.getLocal_notification_findster_low_battery_warning());
                preferences.setNotificationEnabled(NotificationType.LOW_BATTERY, notifications.getLocal_notification_guardian_low_battery());
                preferences.setNotificationEnabled(NotificationType.ENTER_DANGER_ZONE, notifications.getLocal_notification_findster_entered_danger_zone());
                preferences.setNotificationEnabled(NotificationType.DEVICE_CONNECTED, notifications.getLocal_notification_findster_connected());
                preferences.setNotificationEnabled(NotificationType.GUARDIAN_DISCONNECTED, notifications.getLocal_notification_guardian_disconnected());
                preferences.setNotificationEnabled(NotificationType.LEAVE_DANGER_ZONE, notifications.getLocal_notification_findster_exited_danger_zone());
                preferences.setNotificationEnabled(NotificationType.PANIC_BUTTON, notifications.getLocal_notification_findster_panic_trigged());
                preferences.setNotificationEnabled(NotificationType.GUARDIAN_CONNECTED, notifications.getLocal_notification_guardian_connected());
                preferences.setNotificationEnabled(NotificationType.DEVICE_DISCONNECTED, notifications.getLocal_notification_findster_disconnected());
                preferences.setNotificationEnabled(NotificationType.ENTER_VIRTUAL_LEASH, notifications.getLocal_notification_findster_entered_virtual_leash());
                preferences.setNotificationEnabled(NotificationType.LEAVE_SAFE_ZONE, notifications.getLocal_notification_findster_exited_safe_zone());
                preferences.setNotificationEnabled(NotificationType.GPS_ACQUIRED, notifications.getLocal_notification_gps_acquired());
                preferences.setNotificationEnabled(NotificationType.ENTER_SAFE_ZONE, notifications.getLocal_notification_findster_entered_safe_zone());
                preferences.setNotificationEnabled(NotificationType.LEAVE_VIRTUAL_LEASH, notifications.getLocal_notification_findster_exited_virtual_leash());
            }

            RemoteGameNotifications gameNotifications = remotePreferences.game_notifications;
            if (gameNotifications != null) {
                // Only the game notifications' all-enabled switch is read, and it drives the
                // achievements notification type.
                preferences.setNotificationEnabled(NotificationType.ACHIEVEMENTS, gameNotifications.getGame_notification_all_enabled());
            }

            // These scalar preferences are copied whenever the preferences block exists, whether
            // or not the notification groups were present.
            preferences.setShakeToFeedback(remotePreferences.shake_to_feedback);
            preferences.setMapType(remotePreferences.map_type);
            preferences.setDistanceUnit(remotePreferences.unit_system);
            preferences.setLowPower(remotePreferences.power_saving_mode);
            preferences.setHomeLocationEnable(remotePreferences.isHomeLocationEnable());
        } else {
            RestClient.instance().syncPreferences();
        }
    }

    /**
     * Requests the latest firmware info on every sync; the result is not used here.
     */
    private void syncFirmware() {
        RestClient restClient = RestClient.instance();
        restClient.getLatestTrinityFirmwareInfo();
    }

    /**
     * Requests the past 7 days of statistics for every beacon returned by getBeacons, not only
     * beacons owned by the user.
     */
    private void syncFindsterData() {
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeacons();
        RestClient restClient = RestClient.instance();
        for (Beacon beacon : beacons) {
            restClient.getStatisticsForPastDays(beacon, 7, null);
        }
    }

    private void syncTracking() {
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();
        Beacon beacon;
        HistoryEntryManager historyEntryManager = Injector.getDependency(getContext(), HistoryEntryManager.class);
        List historyEntries;

        // Uploads unsent tracking entries in batches of up to 400 per owned beacon; a full batch
        // of 400 steps i back so the same beacon is queried again. For example, 950 unsent entries
        // give posts of 400, 400 and 150, and the loop moves on after the 150.
        for (int i = 0; i < beacons.size(); i++) {
            beacon = beacons.get(i);
            historyEntries = historyEntryManager.getEntriesNotSynced(
                    beacon,
                    400,
                    false);
            if (!historyEntries.isEmpty()) {
                Log.i("Network", "Will send " + historyEntries.size() + " tracking entries for " + beacon.getAddress());
                RestClient restClient = RestClient.instance();
                // Entries are updated locally only after postWalk reports success; on failure this
                // beacon is left and the loop continues with the next one.
                if (restClient.postWalk(beacon, historyEntries)) {
                    historyEntryManager.update(historyEntries);
                    // check if there is more to send
                    if (historyEntries.size() >= 400) {
                        i--;
                    }
                }
            }
        }
    }

    private void syncActivity() {
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();
        ActivitySummaryDataManager activitySummaryDataManager =
                Injector.getDependency(getContext(), ActivitySummaryDataManager.class);
        Beacon beacon;
        List activitySummaries;

        // Same batching as syncTracking with a limit of 600: a full batch of 600 repeats the same
        // beacon, a smaller batch or a failed post moves on.
        for (int i = 0; i < beacons.size(); i++) {
            beacon = beacons.get(i);
            activitySummaries = activitySummaryDataManager.getEntriesNotSynced(beacon, 600);
            if (!activitySummaries.isEmpty()) {
                Log.i("Network", "Will send " + activitySummaries.size() + " new activity entries for " + beacon.getAddress());
                RestClient restClient = RestClient.instance();
                if (restClient.postActivity(beacon, activitySummaries)) {
                    // delete raw
                    activitySummaryDataManager.deleteRawForEntries(activitySummaries);
                    activitySummaryDataManager.update(activitySummaries);

                    // check if there is more to send
                    if (activitySummaries.size() >= 600) {
                        i--;
                    }
                }
            }
        }
    }

    private void syncOldData() {
        BeaconDataManager beaconDataManager = Injector.getDependency(getContext(), BeaconDataManager.class);
        List<Beacon> beacons = beaconDataManager.getBeaconsOwnedByMe();
        Beacon beacon;
        HistoryEntryManager historyEntryManager = Injector.getDependency(getContext(), HistoryEntryManager.class);
        List historyEntries;

        // Sends unsent history in batches of up to 400 per owned beacon that is not flagged
        // deleted; a full batch repeats the same beacon, so exactly 400 entries lead to a second
        // query that returns nothing before the loop moves on.
        for (int i = 0; i < beacons.size(); i++) {
            beacon = beacons.get(i);
            if (beacon.isDeleted()) {
                Log.e("Network", "Findster marked as deleted. Skip sync history.");
                continue;
            }
            historyEntries = historyEntryManager.getEntriesNotSynced(
                    beacon,
                    400,
                    true);
            if (!historyEntries.isEmpty()) {
                Log.i("Network", "Will send " + historyEntries.size() + " old activity entries for " + beacon.getAddress());
                try {
                    RestClient restClient = RestClient.instance();
                    restClient.sendHistory(beacon, historyEntries);
                    // check if there is more to send
                    if (historyEntries.size() >= 400) {
                        i--;
                    }
                } catch (IOException e) {
                    Log.e("Network", "Error syncing History - " + e.getMessage());
                }
            }
        }
    }

    private void syncHomeLocation() {
        Preferences preferences = new Preferences();
        RemoteHomeLocation remoteHomeLocation = RestClient.instance().getHomeLocation();

        // The local home location is pushed when the server has none or the local copy was updated
        // later, and only if one is set locally. Otherwise, including when both times are equal,
        // the server values replace the local location, radius, update time and Wi-Fi name.
        if (remoteHomeLocation == null || preferences.getHomeLocationLastUpdate().after(remoteHomeLocation.getUpdated_at())) {
            if (preferences.hasHomeLocationSet()) {
                RestClient.instance().setHomeLocation(preferences);
            }
        } else {
            preferences.setHomeLocation(new LL(remoteHomeLocation.latitude.doubleValue(), remoteHomeLocation.longitude.doubleValue()),
                    remoteHomeLocation.radius,
                    remoteHomeLocation.updated_at);
            preferences.setHomeWifi(remoteHomeLocation.wifi_ssid);
        }
    }

    /**
     * Writes the guardian's server fields into the hub row builder, storing the mac as address,
     * the secret as key and updated_at as epoch milliseconds.
     */
    private void mapGuardianToBuild(ContentProviderOperation.Builder builder, RemoteGuardian remoteGuardian) {
        builder.withValue("remote_id", remoteGuardian.id)
                .withValue("address", remoteGuardian.mac)
                .withValue("key", remoteGuardian.secret)
                .withValue("version", remoteGuardian.fw_version)
                .withValue("uid", remoteGuardian.uid)
                .withValue("model", remoteGuardian.hardware_model)
                .withValue("network", remoteGuardian.maze_address)
                .withValue("updated_at", remoteGuardian.updated_at.getTime())
                .withValue("serial", remoteGuardian.serial);
    }

    /**
     * Writes the findster's server fields into the beacon row builder; the birthday column gets
     * epoch milliseconds or null when no birthday is set.
     */
    private void mapFindsterToBuild(ContentProviderOperation.Builder builder, RemoteFindster remotePet) {
        builder.withValue("remote_id", remotePet.id)
                .withValue("guardian", remotePet.guardian)
                .withValue("owner", remotePet.owner)
                .withValue("uid", remotePet.uid)
                .withValue("name", remotePet.name)
                .withValue("address", remotePet.mac)
                .withValue("color", remotePet.color)
                .withValue("version", remotePet.fw_version)
                .withValue("updated_at", remotePet.updated_at.getTime())
                .withValue("has_image", remotePet.hasImage())
                .withValue("birthday", remotePet.getBirthday() != null ? Long.valueOf(remotePet.getBirthday().getTime()) : null)
                .withValue("gender", remotePet.pet_gender)
                .withValue("size", remotePet.pet_size)
                .withValue("type", remotePet.pet_type)
                .withValue("weight", remotePet.pet_weight)
                .withValue("model", remotePet.hardware_model)
                .withValue("secret", remotePet.secret)
                .withValue("local_id", remotePet.maze_address)
                .withValue("serial", remotePet.serial);

        // Absent share info is stored as an empty string rather than null, so the share_info
        // column always has a value from this method.
        if (remotePet.share_info != null) {
            builder.withValue("share_info", remotePet.share_info.getFullName());
        } else {
            builder.withValue("share_info", "");
        }

        // When a breed is present, its pet size ordinal replaces the pet_size value written above
        // for "size", and the breed's content values are added last, so any key they share with
        // earlier values replaces those too.
        if (remotePet.findster_pet_breed != null) {
            RemoteFindsterBreed breed = remotePet.findster_pet_breed;
            builder.withValue("size", breed.getPetSize().ordinal());
            builder.withValues(breed.getContentValues());
        }
    }
}
