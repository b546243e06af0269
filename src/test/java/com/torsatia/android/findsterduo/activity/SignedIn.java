package com.torsatia.android.findsterduo.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SyncResult;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.sync.SyncAdapter;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.function.BooleanSupplier;

import org.droidparts.Injector;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** A signed-in account against a stand-in backend, left as the app's sign-in and splash screen leave it. */
public final class SignedIn {
    public static final String EMAIL = "ann@example.com", PASSWORD = "secret";

    private SignedIn() {}

    /** Adds the user, signs in through the app's authenticator code and connects the account. */
    public static JsonObject signIn(StubServer server) throws Exception {
        JsonObject u = server.addUser(EMAIL, PASSWORD);
        u.addProperty("first_name", "Ann");
        u.addProperty("last_name", "Lee");
        new DevPreferences().setApiBaseUrl(server.url());
        Context ctx = RuntimeEnvironment.getApplication();
        String type = ctx.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(ctx)).addAuthenticator(type);
        RemoteUser user = AccountManager.sServerAuthenticate.userSignIn(EMAIL, PASSWORD);
        AccountManager accounts = Injector.getDependency(ctx, AccountManager.class);
        accounts.createAccount(user, "com.torsatia.android.findsterduo.auth.full_access", type);
        new Preferences().setDidSignIn(true);
        accounts.setConnectedAccount(user.getEmail(), user.api_access_token, null, false);
        return u;
    }

    /** A pet owned by the user on the server (fetched into the app by {@link #sync}). */
    public static JsonObject pet(StubServer server, JsonObject owner, String name) {
        return server.put("findsters", StubServer.obj("name", name, "owner", owner.get("id"), "uid", name.toLowerCase(),
                "mac", "00:11:22:33:44:0" + server.list("findsters").size(), "guardian", 1, "color", "#FF8800", "pet_type", 1, "hardware_model", 4, "fw_version", "1.3.0.100",
                "created_at", "2026-12-01T10:00:00Z", "updated_at", "2026-12-01T10:00:00Z"));
    }

    /** Idles the main looper until the condition holds (network answers reach it from other threads), at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The full sync the splash screen runs after a sign-in. */
    public static void sync() {
        new SyncAdapter(RuntimeEnvironment.getApplication()).sync(new SyncResult(), true);
        ShadowLooper.idleMainLooper();
    }
}
