/*
 * Stores notifications with a read flag, counts and marks the unread ones, and groups all
 * notifications, newest first, under the relative-day labels from DateUtils.relativeDayAgo.
 */
package com.torsatia.android.findsterduo.manager;

import android.content.Context;

import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.utils.DateUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.droidparts.persist.sql.EntityManager;
import org.droidparts.persist.sql.stmt.Is;

public class NotificationDataManager extends EntityManager<Notification> {

    public NotificationDataManager(Context context) {
        super(Notification.class, context);
    }

    public int getUnreadCount() {
        return select().where("read", Is.EQUAL, false).count();
    }

    /**
     * Loads the unread notifications, sets their flag in memory, then writes them back in one
     * batch update.
     */
    public void setAllRead() {
        List<Notification> notifications = readAll(select().where("read", Is.EQUAL, false));
        for (Notification notification : notifications) {
            notification.setRead(true);
        }
        super.update(notifications);
    }

    /**
     * The LinkedHashMap keeps groups in the order they were first seen; because rows come newest
     * first, the most recent day's group comes first and each list is newest first.
     */
    public LinkedHashMap<String, List<Notification>> getNotifications() {

        LinkedHashMap<String, List<Notification>> result = new LinkedHashMap<String, List<Notification>>();

        try {
            for (Notification notification : readAll(select().orderBy("timestamp", false))) {

                String key = DateUtils.relativeDayAgo(notification.getTime());

                List<Notification> notifs = result.get(key);

                if (notifs == null) {
                    List<Notification> list = new ArrayList<Notification>();
                    list.add(notification);
                    result.put(key, list);
                } else {
                    notifs.add(notification);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime exception while reading or grouping deletes every notification row and
            // returns the groups built before the failure.
            Log.e(e.getMessage());
            delete().execute();
        }

        return result;
    }
}
