/*
 * Single callback receiving the Notification that was deleted.
 */
package com.torsatia.android.findsterduo.interfaces;

import com.torsatia.android.findsterduo.data.local.Notification;

public interface OnNotificationDeletedListener {
    void onNotificationDeleted(Notification notification);
}
