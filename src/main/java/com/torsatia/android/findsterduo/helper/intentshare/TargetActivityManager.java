/*
 * Queries the package manager on a background thread for activities that accept ACTION_SEND of a
 * MIME type. It posts the list to the main thread first, then loads each label and posts it one at
 * a time. The list handed to onTargetActivitiesResolved holds the same objects that later receive
 * labels, so the listener sees labels fill in on items it already has. A chosen target is started
 * with an explicit ACTION_SEND built from an IntentShare.
 */
package com.torsatia.android.findsterduo.helper.intentshare;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Finds the activities that take a share of a MIME type and starts the chosen one with a share.
 */
public class TargetActivityManager {

    public interface ResolveListener {
        void onTargetActivitiesResolved(ArrayList<TargetActivity> targetActivities);

        void onLabelResolved(TargetActivity item);
    }

    /**
     * Runs off the main thread. The list is delivered first, then each label as it is loaded, all
     * on the main thread.
     */
    public void resolveTargetActivities(Context context, final String mimeType, final ResolveListener listener) {
        final PackageManager pm = context.getPackageManager();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            final ArrayList<TargetActivity> list = new ArrayList<>();
            for (ResolveInfo info : pm.queryIntentActivities(new Intent(Intent.ACTION_SEND).setType(mimeType), 0)) {
                list.add(new TargetActivity(info));
            }
            // Posted before any label is loaded, so the listener first receives items whose labels
            // are still null.
            main.post(() -> listener.onTargetActivitiesResolved(list));
            for (final TargetActivity item : list) {
                // The label is loaded here on the worker thread; setLabel and the callback are
                // posted so that both run on the main thread.
                final CharSequence label = item.getResolveInfo().loadLabel(pm);
                main.post(() -> {
                    item.setLabel(label);
                    listener.onLabelResolved(item);
                });
            }
        }).start();
    }

    public void startTargetActivityIntent(Context context, TargetActivity target, IntentShare share) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setComponent(new ComponentName(target.getPackageName(), target.getActivityName()))
                .putExtra(Intent.EXTRA_SUBJECT, share.getTitle());
        String text = share.getMessage();
        if (share.getUrl() != null) {
            // Message and url are joined with a newline, e.g. "Hi" and "u" give "Hi\nu"; with no
            // message the url alone becomes the text.
            text = text == null ? share.getUrl() : text + "\n" + share.getUrl();
        }
        intent.putExtra(Intent.EXTRA_TEXT, text);
        if (share.getImageUri() != null) {
            // The read grant lets the explicitly named target open the image URI.
            intent.setType("image/*").putExtra(Intent.EXTRA_STREAM, share.getImageUri())
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            intent.setType("text/plain");
        }
        context.startActivity(intent);
    }
}
