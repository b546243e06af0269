/*
 * Wraps a game push payload, read from either a Bundle or a string map, and opens the screen that
 * matches its type. The two public constructors read the "type" and "findster_uid" keys and pass
 * them to the private one. isValidGameNotification lets a caller check the type before calling
 * showActivity. In showActivity, the first-badge type opens its screen at once; the level, world
 * and badge types first look up the local beacon by uid and fetch data through RestClient, and the
 * screen starts only from the success callback.
 */
package com.torsatia.android.findsterduo.helper;

import android.content.Context;
import android.os.Bundle;

import com.torsatia.android.findsterduo.activity.FirstBadgeActivity;
import com.torsatia.android.findsterduo.activity.NewBadgesActivity;
import com.torsatia.android.findsterduo.activity.NewLevelActivity;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgeLevelPlayer;
import com.torsatia.android.findsterduo.data.remote.RemoteBadgePlayer;
import com.torsatia.android.findsterduo.interfaces.OnLevelLoaded;
import com.torsatia.android.findsterduo.interfaces.OnNewBadgesLoaded;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.network.RestClient;

import java.util.ArrayList;
import java.util.Map;

import org.droidparts.Injector;

public class GamePushNotification {

    /**
     * The four type strings accepted by isValidGameNotification and matched by the switch in
     * showActivity.
     */
    private static final String TYPE_FIRST_BADGE = "first_badge";
    private static final String TYPE_NEW_LEVEL = "new_level";
    private static final String TYPE_NEW_WORLD = "new_world";
    private static final String TYPE_NEW_BADGES = "new_badges";

    private String type;
    private String uid;
    /**
     * Passed through unchanged and exposed by isFromNotification; showActivity does not read it.
     */
    private boolean from_notification;

    private GamePushNotification(String type, String uid, boolean from_notification){
        this.type = type;
        this.uid = uid;
        this.from_notification = from_notification;
    }

    public GamePushNotification(Bundle data, boolean from_notification){
        this(data.getString("type"), data.getString("findster_uid"), from_notification);
    }

    public GamePushNotification(Map<String, String> data, boolean from_notification){
        this(data.get("type"), data.get("findster_uid"), from_notification);
    }

    /**
     * True only for the four known type strings; a null type gives false, because equals is called
     * on the constants rather than on type.
     */
    public boolean isValidGameNotification(){
        return TYPE_FIRST_BADGE.equals(type) || TYPE_NEW_LEVEL.equals(type) ||
                TYPE_NEW_BADGES.equals(type) || TYPE_NEW_WORLD.equals(type);
    }

    public boolean isFromNotification() {
        return from_notification;
    }

    /**
     * Does nothing when context or type is null, and an unknown type matches no case, so nothing
     * starts.
     */
    public void showActivity(final Context context){
        if (context != null) {
            if (type != null) {
                Beacon beacon;
                BeaconDataManager dataManager;
                switch (type){
                    case TYPE_FIRST_BADGE:
                        FirstBadgeActivity.start(context);
                        break;
                    // New level and new world take the same path; only the type string handed to
                    // NewLevelActivity differs, so that screen can tell the two apart.
                    case TYPE_NEW_LEVEL:
                        dataManager = Injector.getDependency(context, BeaconDataManager.class);
                        beacon = dataManager.getBeaconByUid(uid);
                        // When no local beacon matches the uid, no request is made and nothing is
                        // shown.
                        if (beacon != null) {
                            RestClient.instance().getLevel(beacon, new OnLevelLoaded() {
                                @Override
                                public void onLevelLoadedSuccess(RemoteBadgeLevelPlayer badgeLevelPlayer) {
                                    NewLevelActivity.start(context, badgeLevelPlayer, TYPE_NEW_LEVEL);
                                }

                                // A failed fetch is ignored: no screen opens and the caller is not
                                // told.
                                @Override
                                public void onLevelLoadedError(com.torsatia.android.findsterduo.network.Error error) {
                                }
                            });
                        }
                        break;
                    case TYPE_NEW_WORLD:
                        dataManager = Injector.getDependency(context, BeaconDataManager.class);
                        beacon = dataManager.getBeaconByUid(uid);
                        if (beacon != null) {
                            RestClient.instance().getLevel(beacon, new OnLevelLoaded() {
                                @Override
                                public void onLevelLoadedSuccess(RemoteBadgeLevelPlayer badgeLevelPlayer) {
                                    NewLevelActivity.start(context, badgeLevelPlayer, TYPE_NEW_WORLD);
                                }

                                @Override
                                public void onLevelLoadedError(com.torsatia.android.findsterduo.network.Error error) {
                                }
                            });
                        }
                        break;
                    case TYPE_NEW_BADGES:
                        dataManager = Injector.getDependency(context, BeaconDataManager.class);
                        // Held in a final local because the anonymous callback passes it on to
                        // NewBadgesActivity after the badges arrive.
                        final Beacon badgesBeacon = dataManager.getBeaconByUid(uid);
                        if (badgesBeacon != null) {
                            RestClient.instance().getNewBadges(badgesBeacon, new OnNewBadgesLoaded() {
                                @Override
                                public void onNewBadgesLoadedSuccess(ArrayList<RemoteBadgePlayer> badgePlayers) {
                                    NewBadgesActivity.start(context, badgesBeacon, badgePlayers);
                                }

                                @Override
                                public void onNewBadgesLoadedError(com.torsatia.android.findsterduo.network.Error error) {
                                }
                            });
                        }
                        break;
                }
            }
        }
    }
}
