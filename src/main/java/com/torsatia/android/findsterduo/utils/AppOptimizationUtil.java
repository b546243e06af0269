package com.torsatia.android.findsterduo.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Battery optimisation and auto-start settings, which keep the tracking service alive in the
 * background.
 */
public final class AppOptimizationUtil {

    private AppOptimizationUtil() {
    }

    public static boolean isIgnoringBatteryOptimizationAvailable() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * @return true when the system leaves the app out of battery optimisation (always below M)
     */
    public static boolean isIgnoringBatteryOptimizations(Context context) {
        if (!isIgnoringBatteryOptimizationAvailable()) return true;
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    /**
     * Opens the system list where the user can leave the app out of battery optimisation.
     */
    public static void startIntentForBatteryOptimization(Activity activity) {
        if (!isIgnoringBatteryOptimizationAvailable()) return;
        Intent intent = new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
        if (intent.resolveActivity(activity.getPackageManager()) != null) activity.startActivity(intent);
    }

    public static boolean isAutostartAvailable(Context context) {
        return getIntentForAutoStart(context) != null;
    }

    /**
     * @return the app's system settings page, where background start is allowed, or null when
     * the phone has none
     */
    public static Intent getIntentForAutoStart(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        return intent.resolveActivity(context.getPackageManager()) != null ? intent : null;
    }

    public static void startIntentForAutoStart(Activity activity) {
        Intent intent = getIntentForAutoStart(activity);
        if (intent != null) activity.startActivity(intent);
    }
}
