package com.torsatia.android.findsterduo;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.PhoneController;

import org.droidparts.Injector;

import java.lang.reflect.Field;

/**
 * Robolectric runs App.onCreate once per test in one class loader, where a device runs it once per
 * process: clear the analytics singleton and droidparts' context that App sets up, and the phone
 * controller bound to the last test's context, so each test starts as a fresh process.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            for (Field instance : new Field[] {AnalyticsTrackers.class.getDeclaredField("sInstance"),
                    PhoneController.class.getDeclaredField("instance")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Injector.tearDown();
        super.onCreate();
    }
}
