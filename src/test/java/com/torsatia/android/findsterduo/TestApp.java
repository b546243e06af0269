package com.torsatia.android.findsterduo;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.helper.Foreground;

import java.lang.reflect.Field;

import org.droidparts.Injector;

/**
 * Robolectric runs App.onCreate once per test in one class loader, where a device runs it once per
 * process: clear the singletons App and the screens set up (analytics, phone location, foreground
 * count) and droidparts' context and dependencies (kept from the first App otherwise), so each test
 * starts as a fresh process.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        clear(AnalyticsTrackers.class, "sInstance", null);
        clear(PhoneController.class, "instance", null);
        clear(Foreground.class, "instance", null);
        clear(Foreground.class, "count", 0);
        Injector.tearDown();
        super.onCreate();
    }

    private static void clear(Class<?> cls, String name, Object value) {
        try {
            Field field = cls.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
