package com.torsatia.android.findsterduo.service;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;
import stubdevice.Uuids;

@RunWith(RobolectricTestRunner.class)
public class MainServiceTest {

    @After
    public void tearDown() {
        stopService();
    }

    @Test
    public void startFindsTheOwnedPetAndKeepsItConnected() {
        signIn();
        Device pet = ownedPet();
        startService();

        until(pet, () -> wrote(pet, Uuids.COMM_WRITE, 0x99));
        byte[] access = pet.writes(Uuids.COMM_WRITE).get(0);
        assertEquals(0x30, access[0]);
        assertEquals(SECRET, new String(access, 1, access.length - 1, UTF_8));
        assertEquals(8, Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET).getConnectivity());
    }
}
