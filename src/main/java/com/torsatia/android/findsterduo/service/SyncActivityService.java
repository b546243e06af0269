/*
 * Runs a foreground service that shows a notification for an activity sync and keeps it current
 * from event-bus task events. onCreate posts an indeterminate progress notification and registers
 * for events. onFindterTaskChanged reacts only to ACTIVITY_SYNC tasks: on each update it replaces
 * the notification with the task's message and percentage, and on finish or error it tears the
 * service down. start and stop wrap startService and stopService for callers.
 */
package com.torsatia.android.findsterduo.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.task.FindsterTask;
import com.torsatia.android.findsterduo.utils.ResourceUtils;
import com.torsatia.android.findsterduo.utils.TaskType;

import org.droidparts.annotation.bus.ReceiveEvents;
import org.droidparts.bus.EventBus;

public class SyncActivityService extends Service {

    private static final int NOTIFICATION_ACTIVITY_ID = 998;
    private final String TAG = getClass().getSimpleName();

    public class SyncActivityServiceBinder extends Binder {

        public SyncActivityService getService() {
            return SyncActivityService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate()");

        NotificationCompat.Builder b = getProgressNotification("Syncing Activity Data");
        // Indeterminate, so the bar animates before the task reports any percentage; the max of
        // 100 matches the percent scale given by the task's getProgress.
        b.setProgress(100, 0, true);

        // Uses the same id as the later notify calls, so each update replaces this notification
        // instead of adding a second one.
        startForeground(NOTIFICATION_ACTIVITY_ID, b.build());
        // Registration enables the @ReceiveEvents method below; onDestroy unregisters it so a
        // destroyed service receives no more task events.
        EventBus.registerAnnotatedReceiver(this);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy()");
        EventBus.unregisterAnnotatedReceiver(this);
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d(TAG, "onTaskRemoved() - " + rootIntent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY keeps the system from recreating the service if it is killed, since no
        // task would be left to end the indeterminate notification.
        return START_NOT_STICKY;
    }


    @ReceiveEvents(name = {"trigger.event.findster.task.updated", "trigger.event.findster.task.finished", "trigger.event.findster.task.error"})
    public void onFindterTaskChanged(String event, FindsterTask findsterTask) {
        // Other task types post the same event names, so a null payload or anything but an
        // activity sync is ignored.
        if (findsterTask == null || findsterTask.getTaskType() != TaskType.ACTIVITY_SYNC) {
            return;
        }
        NotificationCompat.Builder b = getProgressNotification(findsterTask.getMessage());

        switch (event) {
            case "trigger.event.findster.task.updated":
                // Switches to a determinate bar; getProgress returns 0 to 100, e.g. 90 after 54 of
                // 60 expected bytes.
                b.setProgress(100, findsterTask.getProgress(), false);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(NOTIFICATION_ACTIVITY_ID, b.build());
                break;

            case "trigger.event.findster.task.finished":
            case "trigger.event.findster.task.error":
                // Passing true removes the notification as well as leaving the foreground, before
                // stopSelf ends the service.
                stopForeground(true);
                stopSelf();
                break;
        }
    }

    /**
     * Builds a fresh notification on each call; setOnlyAlertOnce keeps repeated progress updates
     * under the same id from alerting again, and tapping it opens HomeActivity.
     */
    private NotificationCompat.Builder getProgressNotification(String msg) {
        CharSequence title = getText(R.string.app_name);

        Intent notificationIntent = new Intent(this, HomeActivity.class);
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, ResourceUtils.getString(R.string.notification_id_channel))
                .setContentTitle(title)
                .setContentText(msg)
                .setOnlyAlertOnce(true)
                .setSmallIcon(android.R.drawable.stat_sys_download).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), android.R.drawable.stat_sys_download))
                .setContentIntent(pendingIntent);
        return builder;
    }

    /**
     * Callers need only a Context to start or stop the service; there is no binding, since onBind
     * returns null.
     */
    public static void start(Context c) {
        c.startService(new Intent(c, SyncActivityService.class));
    }

    public static void stop(Context c) {
        c.stopService(new Intent(c, SyncActivityService.class));
    }
}
