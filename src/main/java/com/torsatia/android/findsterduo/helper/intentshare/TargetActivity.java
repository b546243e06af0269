/*
 * Wraps the ResolveInfo of one share target and exposes its package and activity names, a label
 * that is set later, and an android.resource icon URI. Identity rests on package plus activity
 * name, so the same target found twice compares equal.
 */
package com.torsatia.android.findsterduo.helper.intentshare;

import android.content.pm.ResolveInfo;
import android.net.Uri;

/**
 * One activity that accepts ACTION_SEND. Equal by package and activity only, because the label is
 * filled in later.
 */
public class TargetActivity {

    private final ResolveInfo resolveInfo;
    private CharSequence label;

    public TargetActivity(ResolveInfo resolveInfo) {
        this.resolveInfo = resolveInfo;
    }

    ResolveInfo getResolveInfo() {
        return resolveInfo;
    }

    public String getPackageName() {
        return resolveInfo.activityInfo.packageName;
    }

    public String getActivityName() {
        return resolveInfo.activityInfo.name;
    }

    /**
     * The package name, the app's name for analytics.
     */
    public String getAppName() {
        return getPackageName();
    }

    public CharSequence getLabel() {
        return label;
    }

    void setLabel(CharSequence label) {
        this.label = label;
    }

    public Uri getIconUri() {
        return Uri.parse("android.resource://" + getPackageName() + "/" + resolveInfo.getIconResource());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TargetActivity && getPackageName().equals(((TargetActivity) o).getPackageName())
                && getActivityName().equals(((TargetActivity) o).getActivityName());
    }

    @Override
    public int hashCode() {
        // Joins the same two names that equals compares, so equal targets hash alike; e.g. package
        // a.b with activity a.b.Main hashes "a.b/a.b.Main".
        return (getPackageName() + "/" + getActivityName()).hashCode();
    }
}
