package com.torsatia.android.findsterduo;

import static org.robolectric.Shadows.shadowOf;

import android.content.SyncResult;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.sync.SyncAdapter;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.Injector;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * A stand-in server and an account left as the app's sign-in leaves it: the server's user signs in
 * through the app's authenticator, the app creates the account and sets the sign-in flag, and the
 * splash screen's part connects it. The host's part (the authenticator for the account type) is
 * registered with Robolectric's account manager here.
 */
public final class SignedIn implements AutoCloseable {
    private static final String NOW = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    public final StubServer server;
    public final JsonObject user;
    public final long userId;

    public SignedIn() throws Exception {
        server = new StubServer();
        user = server.addUser("ann@example.com", "secret1");
        user.addProperty("first_name", "Ann");
        user.addProperty("last_name", "Lee");
        userId = user.get("id").getAsLong();
        new DevPreferences().setApiBaseUrl(server.url());
        String type = ResourceUtils.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(RuntimeEnvironment.getApplication())).addAuthenticator(type);
        RemoteUser remote = AccountManager.sServerAuthenticate.userSignIn("ann@example.com", "secret1");
        AccountManager accounts = Injector.getDependency(RuntimeEnvironment.getApplication(), AccountManager.class);
        accounts.createAccount(remote, "com.torsatia.android.findsterduo.auth.full_access", type);
        new Preferences().setDidSignIn(true);
        accounts.setConnectedAccount(remote.getEmail(), remote.api_access_token, null, false);
    }

    /** The full sync the splash screen runs after a sign-in, filling the local store from the server. */
    public void sync() {
        new SyncAdapter(RuntimeEnvironment.getApplication()).sync(new SyncResult(), true);
    }

    /** Stores a hub of the signed-in user on the server. */
    public JsonObject addHub(String mac) {
        return server.put("guardians", StubServer.obj("user_id", userId, "mac", mac, "uid", mac.replace(":", ""), "serial", "SN" + mac.replace(":", ""),
                "secret", "s3cret", "fw_version", "2.1.0.120", "hardware_model", 4, "maze_address", 0x10000, "created_at", NOW, "updated_at", NOW));
    }

    /** Stores a pet tracker of the signed-in user, on the given hub, on the server. */
    public JsonObject addFindster(String name, String mac, JsonObject hub) {
        return server.put("findsters", StubServer.obj("owner", userId, "guardian", hub.get("id"), "name", name, "mac", mac, "uid", mac.replace(":", ""),
                "serial", "SN" + mac.replace(":", ""), "secret", "s3cret", "pet_type", 0, "color", "#FF0000", "fw_version", "2.1.0.120", "hardware_model", 4,
                "created_at", NOW, "updated_at", NOW));
    }

    /** Runs what the main looper has queued, including the server's answers, until quiet. */
    public static void idle() {
        for (int i = 0; i < 50; i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Override
    public void close() {
        server.close();
    }
}
