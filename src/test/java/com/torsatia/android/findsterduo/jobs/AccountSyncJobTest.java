package com.torsatia.android.findsterduo.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static stubserver.StubServer.obj;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.manager.BeaconDataManager;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;

import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountSyncJobTest {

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
        return Injector.getDependency(Injector.getApplicationContext(), type);
    }

    @Test
    public void serverDevicesComeInAndLocalRenameGoesBack() throws Exception {
        String past = "2026-01-01T10:00:00Z";
        JsonObject hub = account.server.put("guardians", obj("user_id", account.userId, "mac", "C0:00:00:00:00:01", "uid", "g1",
                "secret", "k1", "fw_version", "2.1.0-57", "hardware_model", 1, "created_at", past, "updated_at", past));
        JsonObject pet = account.server.put("findsters", obj("owner", account.userId, "guardian", hub.get("id"), "mac", "C0:00:00:00:00:02",
                "uid", "f1", "name", "Rex", "color", "#ff8800", "fw_version", "1.4.0", "created_at", past, "updated_at", past));
        account.server.put("fences", obj("user_id", account.userId, "uid", "z1", "name", "Garden", "type", 2, "active", true,
                "coordinates", "[{\"lat\":1.0,\"lon\":2.0},{\"lat\":1.0,\"lon\":2.1},{\"lat\":1.1,\"lon\":2.0}]", "created_at", past, "updated_at", past));

        SignedIn.runAccountSync();

        Hub localHub = manager(HubDataManager.class).getHubByAddress("C0:00:00:00:00:01");
        assertNotNull(localHub);
        Beacon localPet = manager(BeaconDataManager.class).getBeaconByUid("f1");
        assertEquals("Rex", localPet.getName());
        assertEquals(pet.get("id").getAsLong(), localPet.mRemoteID);
        List<Fence> fences = manager(FenceDataManager.class).getFences();
        assertEquals("Garden", fences.get(0).getName());
        assertEquals(3, fences.get(0).getLatLngList().size());

        localPet.setName("Max");
        SignedIn.runAccountSync();
        SignedIn.await(() -> "Max".equals(account.server.get("findsters", pet.get("id")).get("name").getAsString()));
    }
}
