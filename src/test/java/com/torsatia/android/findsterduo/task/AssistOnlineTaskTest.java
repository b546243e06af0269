/*
 * Checks the online assistance path. A stub HTTP server serves a zip holding metadata.json and
 * mga.ubx, and the app is pointed at that server with a fresh user's token. updateGnss with the
 * second flag true must then fetch the zip and upload the ubx bytes to the connected pet stub. The
 * test treats the write of 0xB1 to the GNSS control characteristic as the end of the upload, after
 * which the stub must report assist type 0 and hold exactly the served bytes.
 */
package com.torsatia.android.findsterduo.task;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;
import stubdevice.Uuids;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AssistOnlineTaskTest {

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void theOnlineFileIsFetchedForThePetsSerialAndUploaded() throws Exception {
        byte[] ubx = new byte[30];
        for (int i = 0; i < ubx.length; i++) ubx[i] = (byte) i;
        // Seconds, not milliseconds, to match the epoch values in the metadata: refresh falls due
        // in one hour and the data lives for two.
        long now = System.currentTimeMillis() / 1000;
        // modules keys SN0001 to the files entry mga, whose path names the zip entry written
        // below, so the bytes are reached through that key and path.
        String metadata = "{\"time_to_live\": " + (now + 7200) + ", \"time_to_refresh\": " + (now + 3600) + ", \"timestamp\": " + now
                + ", \"modules\": {\"SN0001\": {\"filename\": \"mga\"}}, \"files\": {\"mga\": {\"path\": \"mga.ubx\", \"timestamp\": " + now + "}}}";
        // try-with-resources closes the server even when an assertion fails.
        try (StubServer server = new StubServer()) {
            ByteArrayOutputStream zip = new ByteArrayOutputStream();
            // The inner try closes the ZipOutputStream, which writes the zip's central directory;
            // reading the buffer before that would give an incomplete archive.
            try (ZipOutputStream z = new ZipOutputStream(zip)) {
                z.putNextEntry(new ZipEntry("metadata.json"));
                z.write(metadata.getBytes(UTF_8));
                z.putNextEntry(new ZipEntry("mga.ubx"));
                z.write(ubx);
            }
            server.putFile("assist/online", zip.toByteArray());
            new DevPreferences().setApiBaseUrl(server.url());
            Device pet = connected(ownedPet());
            // Stores a token that the stub issues for a newly added user, looked up by the id in
            // the JSON object that addUser returns.
            new AuthPreferences().setToken(server.accessToken(server.addUser("owner@example.com", "pw").get("id").getAsLong()));

            assertTrue(BluetoothMainController.instance().getTrinityController().updateGnss(
                    Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET), true, true));
            until(pet, () -> wrote(pet, Uuids.GNSS_CONTROL, 0xB1));
            // Assist type 0 here, against 1 in the offline test, tells the two paths apart.
            assertEquals(0, pet.assistType);
            assertArrayEquals(ubx, pet.assist.toByteArray());
        }
    }
}
