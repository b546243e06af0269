/*
 * Checks the out-of-date GPS screen. setUp puts a zip on the stub server under "assist/online"
 * holding a single metadata.json with timestamps built from the current time. The test starts the
 * screen from a plain host, clicks download, waits for the work to finish, and after two seconds
 * of main-looper time expects the download button gone and the connect button shown.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Out-of-date GPS data: the download stores the assist file; no pet in tracking fails the update and the screen offers it again. */
@RunWith(RobolectricTestRunner.class)
public class GpsOutofDateActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        // Epoch seconds, the unit the metadata values below are built in.
        long now = System.currentTimeMillis() / 1000;
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("metadata.json"));
            // Refresh and expiry are absolute times, now plus 3600 and now plus 7200 seconds; for
            // now = 1000 they are 4600 and 8200.
            out.write(("{\"timestamp\":" + now + ",\"time_to_refresh\":" + (now + 3600) + ",\"time_to_live\":" + (now + 7200) + "}").getBytes(StandardCharsets.UTF_8));
        }
        session.server.putFile("assist/online", zip.toByteArray());
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void downloadStoresAssistThenOffersUpdate() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        GpsOutofDateActivity.start(home);
        GpsOutofDateActivity gps = Robolectric.buildActivity(GpsOutofDateActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals(View.VISIBLE, gps.findViewById(R.id.gps_out_of_date_download_button).getVisibility());

        gps.findViewById(R.id.gps_out_of_date_download_button).performClick();
        // Lets the download and storing finish before the preference is read.
        SignedIn.idle();
        // needFetchNewOnlineAssist turning false shows the assist from the server was stored.
        assertFalse(new GnssPreferences().needFetchNewOnlineAssist());

        // Moves the main looper's clock 2 seconds so delayed screen changes run before the buttons
        // are checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, gps.findViewById(R.id.gps_out_of_date_download_button).getVisibility());
        assertEquals(View.VISIBLE, gps.findViewById(R.id.gps_out_of_date_connect_button).getVisibility());
    }
}
