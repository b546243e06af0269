package com.torsatia.android.findsterduo.jobs;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static stubserver.StubServer.obj;

import android.os.Looper;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.utils.LL;

import java.time.Duration;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LocationSyncJobTest {

    private SignedIn account;

    @Before
    public void signIn() throws Exception {
        account = new SignedIn();
    }

    @After
    public void close() {
        account.close();
    }

    @Test
    public void freshLocalFixGoesToServer() throws Exception {
        String past = "2026-01-01T10:00:00Z";
        JsonObject pet = account.server.put("findsters", obj("owner", account.userId, "guardian", 0, "mac", "C0:00:00:00:00:02",
                "uid", "f1", "name", "Rex", "color", "#ff8800", "fw_version", "1.4.0", "created_at", past, "updated_at", past));
        SignedIn.runAccountSync();
        BeaconDataManager.getDependency().getBeaconByUid("f1").setLocation(new LL(52.37, 4.89), new Date());

        LocationSyncJob job = new LocationSyncJob();
        job.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        SignedIn.await(() -> account.server.get("locations", pet.get("id")) != null);
        job.stop();

        JsonObject sent = account.server.get("locations", pet.get("id"));
        assertEquals(52.37, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(4.89, sent.get("longitude").getAsDouble(), 1e-9);
    }
}
