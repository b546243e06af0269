/*
 * Checks that an offline assistance file already on disk for the current UTC day reaches a
 * connected pet stub. The test writes a 45-byte file into GnssPreferences' offline directory and
 * starts the update through the trinity controller with the second flag false. It then waits for
 * the device-updated event on the event bus before checking what the stub received. tearDown calls
 * stopService after each test.
 */
package com.torsatia.android.findsterduo.task;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.controller.BluetoothMainController;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.GnssPreferences;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;

@RunWith(RobolectricTestRunner.class)
public class AssistOfflineTaskTest {

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void todaysOfflineFileIsUploadedToThePet() throws Exception {
        byte[] ubx = new byte[45];
        // Values run from 0xB5 to 0xE1 with no wrap inside 45 bytes, so a reordered or truncated
        // upload fails the array comparison.
        for (int i = 0; i < ubx.length; i++) ubx[i] = (byte) (0xB5 + i);
        GnssPreferences gnss = new GnssPreferences();
        gnss.getOfflineAssistDir().mkdirs();
        DateTime now = new DateTime(DateTimeZone.UTC); // the day's file, named as the download job names it
        // The %s fields take plain ints from DateTime, so month five, day seven gives 5 and 7 with
        // no leading zeros.
        Files.write(new File(gnss.getOfflineAssistDir(), String.format("<gps>-<mga>-<1>-<1>-<7>-<>-<%s>-<%s>-<%s>.ubx",
                now.getYear(), now.getMonthOfYear(), now.getDayOfMonth())).toPath(), ubx);
        Device pet = connected(ownedPet());
        // Read before the upload so the later check only demands that the field does not fall
        // back.
        long before = pet.offlineAssist;
        List<Object> updated = new ArrayList<>();
        EventReceiver<Object> receiver = (event, data) -> updated.add(data);
        EventBus.registerReceiver(receiver, "trigger.event.network.assist_now.device_updated");

        // The online test passes true where this passes false, so here the bytes must come from
        // the file written above.
        assertTrue(BluetoothMainController.instance().getTrinityController().updateGnss(
                Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET), false, true));
        // Blocks on the pet stub until the receiver has recorded at least one event, so the
        // asserts below run after the update event.
        until(pet, () -> !updated.isEmpty());
        assertEquals(1, pet.assistType);
        assertArrayEquals(ubx, pet.assist.toByteArray());
        assertTrue(pet.offlineAssist >= before);
        // The event payload is the pet's address string.
        assertEquals(PET, updated.get(0));
        EventBus.unregisterReceiver(receiver);
    }
}
