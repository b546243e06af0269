/*
 * Builds and posts Android notifications with NotificationCompat. Each public method takes the
 * application context from Injector, builds a tap PendingIntent, and creates a builder with the
 * app's channel id on Android O and later, or without one before. It then sets a shared look,
 * small icon, 100-sized large icon, vibration and auto-cancel, and posts through
 * NotificationManager. showSystemNotification also posts a group summary built by
 * getSummaryNotification with the same group id. On Android O and later the channel's settings
 * govern sound and importance, so the per-notification sound and priority set here take effect
 * only on older versions.
 */
package com.torsatia.android.findsterduo.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.NotificationActivity;
import com.torsatia.android.findsterduo.activity.auth.SplashActivity;
import com.torsatia.android.findsterduo.push.PushGroupType;

import java.util.Map;
import java.util.Random;

import org.droidparts.Injector;

public class NotificationUtils {

    public static void showReminder(String message, String title, @NonNull NotificationType type) {
        Context context = Injector.getApplicationContext();

        Intent notificationIntent = new Intent(context, SplashActivity.class);
        notificationIntent.putExtra("key", "reminder_message");
        notificationIntent.putExtra("message", message);
        // Request code 0 and the same SplashActivity target make every reminder share one
        // PendingIntent. FLAG_UPDATE_CURRENT overwrites its extras, so tapping an older reminder
        // delivers the newest message.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb;
        if (VersionUtils.isAtLeastO()) {
            nb = new NotificationCompat.Builder(context, ResourceUtils.getString(R.string.notification_id_channel));
        } else {
            nb = new NotificationCompat.Builder(context);
        }

        // The message argument becomes the content title, while title fills the content text, the
        // ticker and the expanded BigTextStyle body.
        nb.setContentTitle(message)
                .setContentText(title)
                .setTicker(title)
                .setLargeIcon(ResourceUtils.resourceToBitmap(type.icon(), 100))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setAutoCancel(true)
                .setVibrate(new long[] {200, 200, 200, 200})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setPriority(type.priority())
                .setContentIntent(contentIntent);

        nb.setStyle(new NotificationCompat.BigTextStyle().bigText(title));

        Notification notification = nb.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        // Posting under type.id() replaces any notification already showing with that id,
        // including ones posted by showAlertNotification.
        nm.notify(type.id(), notification);
    }

    public static void showAlertNotification(
            @NonNull com.torsatia.android.findsterduo.data.local.Notification
                    notification) {
        Context context = Injector.getApplicationContext();
        Intent notificationIntent = new Intent(context, NotificationActivity.class);
        // NEW_TASK with CLEAR_TASK discards the existing task, so NotificationActivity opens as
        // the root of a fresh task.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder nb;
        if (VersionUtils.isAtLeastO()) {
            nb = new NotificationCompat.Builder(context, ResourceUtils.getString(R.string.notification_id_channel));
        } else {
            nb = new NotificationCompat.Builder(context);
        }

        // Text comes from the stored notification. Only the icon, sound, priority and posting id
        // come from its NotificationType.
        nb.setContentTitle(notification.getTitle())
                .setTicker(notification.getTitle())
                .setContentText(notification.getMessage())
                .setLargeIcon(ResourceUtils.resourceToBitmap(notification.getType().icon(), 100))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setAutoCancel(true)
                .setVibrate(new long[] {200, 200, 200, 200})
                .setSound(notification.getType().sound())
                .setPriority(notification.getType().priority())
                .setContentIntent(contentIntent);

        Notification not = nb.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);
        nm.notify(notification.getType().id(), not);
    }

    public static void showSystemNotification(@NonNull PushGroupType type, @NonNull String message,
                                              @Nullable Bitmap moduleMarker, @Nullable Bundle extra,
                                              @Nullable Map<String, String> data,
                                              @Nullable Intent intent) {
        Context context = Injector.getApplicationContext();

        // The default SplashActivity intent is built only when no intent is passed. In that case
        // the extra bundle is copied whole, but only the "key" and "message" entries of data are
        // copied. A caller-supplied intent is used as given, and extra and data are ignored.
        if (intent == null) {
            intent = new Intent(context, SplashActivity.class);
            if (extra != null) {
                intent.putExtras(extra);
            }
            if (data != null) {
                if (data.containsKey("key")) {
                    intent.putExtra("key", data.get("key"));
                }
                if (data.containsKey("message")) {
                    intent.putExtra("message", data.get("message"));
                }
            }
        }

        // The truncated millisecond timestamp gives each call a different request code, so earlier
        // PendingIntents are not overwritten. FLAG_ONE_SHOT lets each one be sent only once.
        PendingIntent contentIntent = PendingIntent.getActivities(context, (int) System.currentTimeMillis(), new Intent[] {intent},
                PendingIntent.FLAG_ONE_SHOT);

        NotificationCompat.Builder nb;
        if (VersionUtils.isAtLeastO()) {
            nb = new NotificationCompat.Builder(context, ResourceUtils.getString(R.string.notification_id_channel));
        } else {
            nb = new NotificationCompat.Builder(context);
        }

        nb.setContentTitle(type.getTitle())
                .setContentText(message)
                .setTicker(message)
                .setLargeIcon(moduleMarker == null ? ResourceUtils.resourceToBitmap(R.mipmap.ic_launcher, 100)
                        : moduleMarker)
                .setSmallIcon(R.drawable.ic_notification_small)
                .setAutoCancel(true)
                .setVibrate(new long[] {200, 200, 200, 200})
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent)
                .setGroup(type.getGroupId());

        // Only messages longer than 30 characters get the expandable big-text style. A
        // 31-character message expands; a 30-character one does not.
        if (message.length() > 30) {
            NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle().bigText(message);
            nb.setStyle(textStyle);
        }

        Notification summary = nb.build();

        // nextInt(90) yields 0 to 89, so ids run from 15 to 104 and stay above every
        // NotificationType id (0 to 10). Two posts can still draw the same id, and the later one
        // then replaces the earlier.
        int notificationId = new Random().nextInt(90) + 15;
        NotificationManager nm = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

        nm.notify(notificationId, summary);

        // Posted after the child, under the group's fixed id, so each call replaces the previous
        // summary for that group. It receives the possibly rebuilt intent, never null.
        nm.notify(type.getNotificationId(), getSummaryNotification(context, type, intent));
    }

    /**
     * Builds a group summary with no content text. It joins the child's group through getGroupId()
     * and setGroupSummary(true). Its tap PendingIntent uses the group's notification id as request
     * code with FLAG_UPDATE_CURRENT, so it always opens the most recently passed intent for that
     * group.
     */
    private static Notification getSummaryNotification(Context context, PushGroupType headerText, Intent intent) {
        NotificationCompat.Builder nb;
        if (VersionUtils.isAtLeastO()) {
            nb = new NotificationCompat.Builder(context, ResourceUtils.getString(R.string.notification_id_channel));
        } else {
            nb = new NotificationCompat.Builder(context);
        }

        nb.setContentTitle(headerText.getTitle())
                .setTicker(headerText.getTitle())
                .setLargeIcon(ResourceUtils.resourceToBitmap(R.mipmap.ic_launcher, 100))
                .setSmallIcon(R.drawable.ic_notification_small)
                .setGroup(headerText.getGroupId())
                .setAutoCancel(true)
                .setGroupSummary(true)
                .setContentIntent(PendingIntent.getActivity(context, headerText.getNotificationId(), intent,
                                                            PendingIntent.FLAG_UPDATE_CURRENT));

        return nb.build();
    }
}
