package com.torsatia.android.findsterduo;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;

import org.droidparts.Injector;

import java.lang.reflect.Field;

/**
 * Robolectric runs App.onCreate once per test in one class loader, where a device runs it once per
 * process: clear the analytics singleton and droidparts' context that App sets up, so each test
 * starts as a fresh process.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            Field instance = AnalyticsTrackers.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Injector.tearDown();
        super.onCreate();
    }
}
