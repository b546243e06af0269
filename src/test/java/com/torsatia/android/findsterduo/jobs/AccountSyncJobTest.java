/*
 * Runs the account sync against the server of a SignedIn account and checks both directions: hubs,
 * pets and fences stored on the server arrive in the local managers, and local renames or locally
 * created hubs go back. Each test signs in fresh, seeds the server through serverDevices or local
 * managers, calls SignedIn.runAccountSync one or more times, and reads results through managers
 * from the Injector. Cases cover a newer server timestamp winning, a timestamp with no zone, a pet
 * removed on the server and an unreachable base URL.
 */
package com.torsatia.android.findsterduo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static stubserver.StubServer.obj;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncJobTest {

    /**
     * Created before each test and closed after it, so server data and sign-in never carry over
     * between tests.
     */
    private SignedIn account;

    @Before
    public void signIn() throws Exception {
        account = new SignedIn();
    }

    @After
    public void close() {
        account.close();
    }

    private static <T> T manager(Class<T> type) {
        // Managers come from the Injector for the application context, so tests read the same
        // store the sync writes to.
        return Injector.getDependency(Injector.getApplicationContext(), type);
    }

    /**
     * Used as both created_at and updated_at on every seeded record, so a later test can make the
     * server copy newer just by raising updated_at.
     */
    private static final String PAST = "2026-01-01T10:00:00Z";

    /** A hub, a pet on it and a fence, stored on the server for the account; returns the pet. */
    private JsonObject serverDevices() {
        // The hub's server id is reused below as the pet's guardian link.
        JsonObject hub = account.server.put("guardians", obj("user_id", account.userId, "mac", "C0:00:00:00:00:01", "uid", "g1",
                "secret", "k1", "fw_version", "2.1.0-57", "hardware_model", 1, "created_at", PAST, "updated_at", PAST));
        // The coordinates are a JSON string of three points, expected locally as a three-point
        // list.
        account.server.put("fences", obj("user_id", account.userId, "uid", "z1", "name", "Garden", "type", 2, "active", true,
                "coordinates", "[{\"lat\":1.0,\"lon\":2.0},{\"lat\":1.0,\"lon\":2.1},{\"lat\":1.1,\"lon\":2.0}]", "created_at", PAST, "updated_at", PAST));
        // The pet record is returned so tests can edit or remove it and compare its server id.
        return account.server.put("findsters", obj("owner", account.userId, "guardian", hub.get("id"), "mac", "C0:00:00:00:00:02",
                "uid", "f1", "name", "Rex", "color", "#ff8800", "fw_version", "1.4.0", "created_at", PAST, "updated_at", PAST));
    }

    @Test
    public void serverDevicesComeInAndLocalRenameGoesBack() throws Exception {
        JsonObject pet = serverDevices();

        SignedIn.runAccountSync();

        assertNotNull(manager(HubDataManager.class).getHubByAddress("C0:00:00:00:00:01"));
        Beacon localPet = manager(BeaconDataManager.class).getBeaconByUid("f1");
        assertEquals("Rex", localPet.getName());
        // After sync, mRemoteID holds the server's id for the pet.
        assertEquals(pet.get("id").getAsLong(), localPet.mRemoteID);
        List<Fence> fences = manager(FenceDataManager.class).getFences();
        assertEquals("Garden", fences.get(0).getName());
        assertEquals(3, fences.get(0).getLatLngList().size());

        // After a local rename, sync sends the name back. await polls the server record, since the
        // test doesn't rely on the upload being finished when runAccountSync returns.
        localPet.setName("Max");
        SignedIn.runAccountSync();
        SignedIn.await(() -> "Max".equals(account.server.get("findsters", pet.get("id")).get("name").getAsString()));
    }

    @Test
    public void newerServerChangeReplacesLocal() throws Exception {
        JsonObject pet = serverDevices();
        SignedIn.runAccountSync();

        // Edits go straight into the returned server record. Because updated_at is now later than
        // PAST, the server copy counts as newer and replaces the local name.
        pet.addProperty("name", "Max");
        pet.addProperty("updated_at", "2026-02-01T10:00:00Z");
        SignedIn.runAccountSync();

        assertEquals("Max", manager(BeaconDataManager.class).getBeaconByUid("f1").getName());

        // A time without a zone is read as UTC instead of failing the whole sync.
        pet.addProperty("name", "Rocky");
        // No zone suffix; the next sync must still succeed and take the new name.
        pet.addProperty("updated_at", "2026-02-02T10:00:00");
        SignedIn.runAccountSync();

        assertEquals("Rocky", manager(BeaconDataManager.class).getBeaconByUid("f1").getName());
    }

    @Test
    public void petRemovedOnServerLeavesLocalList() throws Exception {
        JsonObject pet = serverDevices();
        SignedIn.runAccountSync();

        // Only the pet is removed; the hub stays, so one hub remains locally.
        account.server.remove("findsters", pet.get("id"));
        SignedIn.runAccountSync();

        assertNull(manager(BeaconDataManager.class).getBeaconByUid("f1"));
        assertEquals(1, manager(HubDataManager.class).getHubs().size());
    }

    @Test
    public void unreachableServerLeavesLocalDevices() throws Exception {
        serverDevices();
        SignedIn.runAccountSync();

        // Points the API at a port with nothing listening. The failed sync must leave the hub, pet
        // and fence untouched.
        new DevPreferences().setApiBaseUrl("http://127.0.0.1:1/");
        SignedIn.runAccountSync();

        assertEquals("Rex", manager(BeaconDataManager.class).getBeaconByUid("f1").getName());
        assertEquals(1, manager(HubDataManager.class).getHubs().size());
        assertEquals(1, manager(FenceDataManager.class).getFences().size());
    }

    @Test
    public void hubPairedHereIsCreatedOnServer() throws Exception {
        // This hub exists only locally, with no server id, until the sync runs.
        Hub hub = new Hub();
        hub.setKey("k1");
        hub.setAddress("C0:00:00:00:00:01");
        hub.setFwVersion("2.1.0-57");
        hub.setModel(1);
        manager(HubDataManager.class).createHub(hub);

        SignedIn.runAccountSync();

        // mRemoteID stays -1 until the server has assigned an id, so it is polled. The stored
        // record must then carry the hub key as secret and the account's user id.
        SignedIn.await(() -> manager(HubDataManager.class).getHubByAddress("C0:00:00:00:00:01").mRemoteID != -1);
        JsonObject stored = account.server.get("guardians", manager(HubDataManager.class).getHubByAddress("C0:00:00:00:00:01").mRemoteID);
        assertEquals("k1", stored.get("secret").getAsString());
        assertEquals(account.userId, stored.get("user_id").getAsLong());
    }
}
