/*
 * Checks that LocationSyncJob moves pet locations both ways between the local beacon and the
 * server's "locations" records. Each test signs in, stores a pet on the server and pulls it in
 * with an account sync. It then either gives the beacon a fresh local fix or puts a fix on the
 * server, and runs the job until the other side matches. runJobUntil stops the job in a finally
 * block even when the wait fails.
 */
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
import java.time.Instant;
import java.util.Date;
import java.util.function.BooleanSupplier;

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

    /** Stores a pet on the server, brings it in with an account sync and returns the server's copy. */
    private JsonObject syncedPet() throws InterruptedException {
        String past = "2026-01-01T10:00:00Z";
        JsonObject pet = account.server.put("findsters", obj("owner", account.userId, "guardian", 0, "mac", "C0:00:00:00:00:02",
                "uid", "f1", "name", "Rex", "color", "#ff8800", "fw_version", "1.4.0", "created_at", past, "updated_at", past));
        // This must finish before the job starts, so the pet exists locally with its server id.
        SignedIn.runAccountSync();
        return pet;
    }

    /** Starts the job, lets its first round come due and waits for the condition. */
    private static void runJobUntil(BooleanSupplier condition) throws InterruptedException {
        LocationSyncJob job = new LocationSyncJob();
        job.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        try {
            SignedIn.await(condition);
        } finally {
            // Stopping in finally keeps a failed wait from leaving the job running into the next
            // test.
            job.stop();
        }
    }

    @Test
    public void freshLocalFixGoesToServer() throws Exception {
        JsonObject pet = syncedPet();
        // The fix is stamped with the current time.
        BeaconDataManager.getDependency().getBeaconByUid("f1").setLocation(new LL(52.37, 4.89), new Date());

        runJobUntil(() -> account.server.get("locations", pet.get("id")) != null);

        JsonObject sent = account.server.get("locations", pet.get("id"));
        // The 1e-9 tolerance allows only rounding in the number format.
        assertEquals(52.37, sent.get("latitude").getAsDouble(), 1e-9);
        assertEquals(4.89, sent.get("longitude").getAsDouble(), 1e-9);
    }

    @Test
    public void serverFixComesInForDisconnectedPet() throws Exception {
        JsonObject pet = syncedPet();
        // The location record is keyed by the pet's server id and stamped now. The pet is never
        // connected in this test.
        account.server.put("locations", pet.get("id"), obj("findster_id", pet.get("id"), "latitude", 41.15, "longitude", -8.61,
                "timestamp", Instant.now().toString()));

        // Polls until the beacon's stored location equals the server fix.
        runJobUntil(() -> new LL(41.15, -8.61).equals(BeaconDataManager.getDependency().getBeaconByUid("f1").getLocation()));
    }
}
