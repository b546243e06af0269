package com.torsatia.android.findsterduo.controller;

import static com.torsatia.android.findsterduo.DeviceBench.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubdevice.Device;

@RunWith(RobolectricTestRunner.class)
public class TrinityControllerTest {

    @After
    public void tearDown() {
        stopService();
    }

    private static Beacon stored() {
        return Injector.getDependency(app(), BeaconDataManager.class).getBeaconByAddress(PET);
    }

    @Test
    public void liveLocationUpdatesThePetAndPostsTheLocationEvent() {
        Device pet = connectedPet();
        List<Object> moves = new ArrayList<>();
        EventReceiver<Object> receiver = (event, data) -> moves.add(data);
        EventBus.registerReceiver(receiver, "trigger.event.findster.location_changed");
        pet.lat = 41.1496;
        pet.lon = -8.611;
        pet.battery = 60;
        pet.sendBattery();
        pet.sendLocation();

        until(null, () -> stored().getLocation().getLatitude() != 0);
        Beacon beacon = stored();
        assertEquals(41.1496, beacon.getLocation().getLatitude(), 1e-6);
        assertEquals(-8.611, beacon.getLocation().getLongitude(), 1e-6);
        assertEquals(60, beacon.getBattery());
        assertEquals(8, beacon.getConnectivity());
        assertEquals(1, moves.size());
        EventBus.unregisterReceiver(receiver);
    }
}
