/*
 * Robolectric test of the firmware-update screen against a stub server. Setup adds a hub and a
 * findster under it, publishes a production release whose two modules both name the same file key,
 * serves that file's bytes, and has the app fetch the release info before any screen exists. The
 * test opens the screen through startDfu, checks the text of the release-notes dialog, then taps
 * update. It checks that the screen counts two modules and that the file stored for the hub holds
 * exactly the served bytes.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.network.RestClient;
import com.torsatia.android.findsterduo.utils.FirmwarePreferences;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Firmware update: release notes from the firmware host; starting it takes the hub first and downloads its firmware file. */
@RunWith(RobolectricTestRunner.class)
public class TrinityUtilsActivityTest {
    /**
     * Served as the file behind key fw; the test only compares the downloaded file against these
     * bytes one for one.
     */
    private static final byte[] FIRMWARE = {0x50, 0x4B, 1, 2, 3};
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        session.addFindster("Rex", "AA:BB:CC:DD:EE:01", session.addHub("AA:BB:CC:DD:EE:00"));
        // Both module serials repeat the device addresses without colons behind SN, and both point
        // at file key fw, so one download serves the two modules.
        session.server.put("firmwares", "production", StubServer.obj("release", StubServer.obj("version", "2.2.0", "build_number", 121, "notes", "Longer battery life"),
                "files", new Object[]{StubServer.obj("key", "fw", "type", "application")},
                "modules", new Object[]{StubServer.obj("serial", "SNAABBCCDDEE00", "file_key", "fw"), StubServer.obj("serial", "SNAABBCCDDEE01", "file_key", "fw")}));
        session.server.putFile("firmware/fw", FIRMWARE);
        session.sync();
        // The release is requested during setup and SignedIn.idle() runs next, so the screen is
        // built after that request has been made.
        RestClient.instance().getLatestTrinityFirmwareInfo();
        SignedIn.idle();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void updateShowsNotesAndFetchesHubFirmware() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity stands in as the caller; the intent that startDfu starts is captured
        // and used to build the screen, so its extras come from startDfu itself.
        TrinityUtilsActivity.startDfu(home, null, false);
        TrinityUtilsActivity utils = Robolectric.buildActivity(TrinityUtilsActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        utils.findViewById(R.id.dfu_parent_release_notes_button).performClick();
        TextView notes = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Longer battery life", notes.getText().toString());
        // Dismissed so that the next dialog lookup cannot return this one.
        ShadowDialog.getLatestDialog().dismiss();

        utils.findViewById(R.id.dfu_parent_update_button).performClick();
        SignedIn.idle();
        // Two modules in the release give the total 2, even though they share one file.
        assertEquals("2", ((TextView) utils.findViewById(R.id.dfu_parent_index_all)).getText().toString());
        // Only the hub's serial is checked; the path is read back from FirmwarePreferences, where
        // the download recorded it.
        String local = new FirmwarePreferences().getFwLocalFilePath("SNAABBCCDDEE00");
        assertArrayEquals(FIRMWARE, Files.readAllBytes(Paths.get(local)));
    }
}
