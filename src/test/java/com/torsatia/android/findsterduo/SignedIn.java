package com.torsatia.android.findsterduo;

import static org.robolectric.Shadows.shadowOf;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.manager.AccountManager;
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
