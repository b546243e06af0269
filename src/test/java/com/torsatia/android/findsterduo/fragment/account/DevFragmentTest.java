/*
 * Drives the developer tools reached from the account screen's last page. Each test opens a tool's
 * screen with tool, follows any screen that screen starts with open, and checks what the tool
 * changed: commands written to a pet, a stored preference, generated history, parsed activity or a
 * screen closing. Devices and sign-in come from DeviceBench, and the service is stopped after each
 * test.
 */
package com.torsatia.android.findsterduo.fragment.account;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.MenuItem;
import android.widget.CalendarView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.AccountActivity;
import com.torsatia.android.findsterduo.activity.BaseActivity;
import com.torsatia.android.findsterduo.activity.GPSWaitingActivity;
import com.torsatia.android.findsterduo.data.local.ActivitySummaryData;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.HistoryEntry;
import com.torsatia.android.findsterduo.manager.ActivitySummaryDataManager;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.HistoryEntryManager;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.jzxiang.pickerview.listener.OnDateSetListener;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import stubdevice.Device;
import stubdevice.Uuids;

/** The developer page, the account screen's last page, and the tools run from it. */
@RunWith(RobolectricTestRunner.class)
public class DevFragmentTest {

    @After
    public void tearDown() {
        stopService();
    }

    /** Opens the account screen on its last page, taps the tool's button and opens the screen it starts. */
    private static ActivityController<? extends Activity> tool(int button) {
        // setup takes the activity through create, start and resume, so its pager and adapter
        // exist.
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ViewPager pager = account.findViewById(R.id.account_viewpager);
        // The developer page is the adapter's last item. Idling lets the pager build that page
        // before its button is looked up.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        ShadowLooper.idleMainLooper();
        account.findViewById(button).performClick();
        // getNextStartedActivity takes the started intent off the queue. When the click starts
        // nothing, null is returned, which the raw payload test ignores.
        Intent started = shadowOf(account).getNextStartedActivity();
        return started == null ? null : open(started);
    }

    private static ActivityController<? extends Activity> open(Intent intent) {
        try {
            // The class comes from the intent's component, so one helper opens any screen, and the
            // intent is passed along so its extras reach the screen. A missing class fails the
            // test as an AssertionError.
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
            ShadowLooper.idleMainLooper();
            return screen;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Beacon pet() {
        return Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET);
    }

    @Test
    public void analysisListsTheDevicesAndOpensBatteryAndWriteScreens() {
        Device pet = connected(ownedPet());
        Activity analysis = tool(R.id.dev_analysis).get();
        RecyclerView list = analysis.findViewById(R.id.analysis_listView);
        // Only the connected pet is listed, and its row views are read from the list's first
        // child.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Rex", ((TextView) list.getChildAt(0).findViewById(R.id.analysis_row_name)).getText().toString());
        assertEquals(PET, ((TextView) list.getChildAt(0).findViewById(R.id.analysis_row_mac)).getText().toString());

        list.getChildAt(0).findViewById(R.id.analysis_row_change_profile).performClick();
        Activity battery = open(shadowOf(analysis).getNextStartedActivity()).get();
        battery.findViewById(R.id.battery_profile_button2).performClick();
        // The second profile button leads to a COMM_WRITE starting 0xC6, 1. The pet then holds
        // profile 1, and the screen closes itself.
        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0xC6, 1));
        assertEquals(1, pet.batteryProfile);
        assertTrue(battery.isFinishing());

        list.getChildAt(0).findViewById(R.id.analysis_row_write_test).performClick();
        Activity write = open(shadowOf(analysis).getNextStartedActivity()).get();
        ((TextView) write.findViewById(R.id.write_utils_count)).setText("3");
        write.findViewById(R.id.write_utils_start).performClick();
        TextView message = write.findViewById(R.id.write_utils_message);
        until(pet, () -> message.getText().toString().contains("Total Time"));
        // With a count of 3, the summary must read 3 packets, 5 written and 0 errors, and the pet
        // must have received a write starting 0, 0, 0, 2.
        assertTrue(message.getText().toString().startsWith("Total Pck: 3\nPck writed: 5\nPck error: 0"));
        assertTrue(wrote(pet, Uuids.COMM_WRITE, 0, 0, 0, 2));
    }

    @Test
    public void devPreferencesStoreTheApiBaseUrl() {
        signIn();
        ActivityController<? extends Activity> prefs = tool(R.id.dev_preferences);
        ((TextView) prefs.get().findViewById(R.id.dev_preferences_base_api_url)).setText(" http://127.0.0.1:8765/ ");
        prefs.get().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(prefs.get().isFinishing());
        // The rest of the lifecycle runs before the preference is read, so a value saved at any of
        // these steps is in place.
        prefs.pause().stop().destroy();
        assertEquals("http://127.0.0.1:8765/", new DevPreferences().getApieBaseUrl());
    }

    @Test
    public void fakeDataFillsAPetsHistory() {
        signIn();
        ownedPet();
        BaseActivity generator = (BaseActivity) tool(R.id.dev_fake_data_generator).get();
        ((RecyclerView) generator.findViewById(R.id.fake_data_generator_list)).getChildAt(0).performClick();
        // the user taps yesterday in the calendar
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -1);
        CalendarView calendar = generator.findViewById(R.id.fake_data_generator_calendar);
        // CalendarView hands dates through an internal delegate, so its listener is fetched by
        // reflection from mDelegate and called the way a tap would call it.
        CalendarView.OnDateChangeListener tap = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        tap.onSelectedDayChange(calendar, day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // and picks 10:00 in the start hour dialog
        ((OnDateSetListener) generator).onDateSet(null, new GregorianCalendar(2026, 0, 1, 10, 0).getTimeInMillis());
        ((TextView) generator.findViewById(R.id.fake_data_generator_minutes_edittext)).setText("3");
        ((TextView) generator.findViewById(R.id.fake_data_generator_paws_edittext)).setText("40");
        // The history is read for yesterday at 10:00, so only the time of day from the start hour
        // value counts, not its date. Three minutes at 40 paws are expected to give three entries,
        // the first with 40 paws.
        generator.findViewById(R.id.fake_data_generator_start_button).performClick();
        // Loading is on right after the click, so until polls for it to end before the history is
        // read.
        assertTrue(generator.isLoading());
        until(null, () -> !generator.isLoading());

        List<HistoryEntry> history = Injector.getDependency(app(), HistoryEntryManager.class).getHistory(pet(),
                new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 10, 0).getTime());
        assertEquals(3, history.size());
        assertEquals(40, (int) history.get(0).getPaws());
    }

    @Test
    public void rawPayloadIsStoredAsTheFirstPetsActivity() throws InterruptedException {
        signIn();
        ownedPet();
        startService();
        tool(R.id.dev_generate_new_data);
        // AsyncTask.execute(Runnable) queues on AsyncTask's serial executor, so the latch counts
        // down only after the tasks queued there before it have run. The wait is capped at 20
        // seconds.
        CountDownLatch parsed = new CountDownLatch(1);
        AsyncTask.execute(parsed::countDown);
        assertTrue(parsed.await(20, TimeUnit.SECONDS));

        List<ActivitySummaryData> stored = Injector.getDependency(app(), ActivitySummaryDataManager.class).getEntriesNotSynced(pet(), 100);
        // The tool stores 19 entries for the pet, and the first one is at 1584704797 seconds with
        // 240 paws.
        assertEquals(19, stored.size());
        assertEquals(1584704797L, stored.get(0).getSeconds());
        assertEquals(240, (int) stored.get(0).getPaws());
    }

    @Test
    public void gpsWaitingClosesOnAFreshFix() {
        Device pet = connected(ownedPet());
        GPSWaitingActivity waiting = (GPSWaitingActivity) tool(R.id.dev_gps_waiting).get();
        // 25 seconds of main-looper time pass with no fix and the screen must stay open; only the
        // fix sent afterwards closes it.
        ShadowLooper.idleMainLooper(25, TimeUnit.SECONDS);
        assertFalse(waiting.isFinishing());
        pet.lat = 41.1496;
        pet.lon = -8.611;
        pet.sendLocation();
        until(pet, waiting::isFinishing);
    }
}
