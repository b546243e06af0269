/*
 * Holds one game-notification setting; a missing value reads as enabled, so only an explicit false
 * turns it off.
 */
package com.torsatia.android.findsterduo.data.remote;

public class RemoteGameNotifications {

    public Boolean game_notification_all_enabled;

    public Boolean getGame_notification_all_enabled(){

        return game_notification_all_enabled == null || game_notification_all_enabled;
    }

}
