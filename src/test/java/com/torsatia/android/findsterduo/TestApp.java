package com.torsatia.android.findsterduo;

import androidx.core.content.FileProvider;

import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.controller.PhoneController;
import com.torsatia.android.findsterduo.helper.Foreground;

import java.lang.reflect.Field;
import java.util.Map;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

/**
 * Robolectric runs App.onCreate once per test in one class loader, where a device runs it once per
 * process: clear what the last run left in static fields (analytics, phone controller and
 * foreground singletons, the foreground count, bus receivers and sticky events, the file provider's
 * roots in the last test's data folder, the injector's dependencies with their database), so each
 * test starts as a fresh process.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        try {
            for (Field instance : new Field[]{AnalyticsTrackers.class.getDeclaredField("sInstance"),
                    PhoneController.class.getDeclaredField("instance"), Foreground.class.getDeclaredField("instance")}) {
                instance.setAccessible(true);
                instance.set(null, null);
            }
            Field count = Foreground.class.getDeclaredField("count");
            count.setAccessible(true);
            count.set(null, 0);
            for (String name : new String[]{"eventNameToReceivers", "stickyEvents"}) {
                Field map = EventBus.class.getDeclaredField(name);
                map.setAccessible(true);
                ((Map<?, ?>) map.get(null)).clear();
            }
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Injector.tearDown();
        super.onCreate();
    }
}
