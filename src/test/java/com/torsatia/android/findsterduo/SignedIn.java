package com.torsatia.android.findsterduo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Context;
import android.content.SyncResult;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import androidx.fragment.app.FragmentManager;
import com.evernote.android.job.JobConfig;
import com.evernote.android.job.JobManager;
import com.evernote.android.job.JobProxy;
import com.evernote.android.job.JobRequest;
import com.evernote.android.job.util.JobCat;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.gson.JsonObject;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.account.AccountAuthenticator;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.jobs.AccountSyncJob;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.network.sync.SyncAdapter;
import com.torsatia.android.findsterduo.network.sync.SyncUtils;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.Preferences;
import java.io.Closeable;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import stubserver.StubServer;

/**
 * An account signed in against a StubServer as SignInActivity and SplashActivity do it; the host's
 * part (the authenticator Android reads from the manifest, and its call) is done here; close() signs
 * out as the app does.
 */
public final class SignedIn implements Closeable {

    public static final String EMAIL = "ann@example.com";

    private static final String NOW = java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).toString();
    public final StubServer server;
    public final JsonObject user;
    public final long userId;
    public final String accountType;

    public SignedIn() throws Exception {
        Context app = Injector.getApplicationContext();
        server = new StubServer();
        user = server.addUser(EMAIL, "secret");
        user.addProperty("first_name", "Ann");
        user.addProperty("last_name", "Lee");
        userId = user.get("id").getAsLong();
        new DevPreferences().setApiBaseUrl(server.url());
        // jobs run on the test's thread, so a job is done when it returns
        JobConfig.setExecutorService(MoreExecutors.newDirectExecutorService());
        accountType = app.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(accountType);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RemoteUser remote = AccountManager.sServerAuthenticate.userSignIn(EMAIL, "secret");
        AccountManager accounts = Injector.getDependency(app, AccountManager.class);
        accounts.createAccount(remote, "com.torsatia.android.findsterduo.auth.full_access", accountType);
        new Preferences().setDidSignIn(true);
        // SplashActivity asks Android for the token, and Android asks the app's authenticator
        Bundle result = new AccountAuthenticator(app).getAuthToken(null, new Account(EMAIL, accountType),
                "com.torsatia.android.findsterduo.auth.full_access", null);
        accounts.setConnectedAccount(result.getString("authAccount"), result.getString("authtoken"), null, false);
        assertTrue(accounts.getConnectedAccount() != null && remote.api_access_token.equals(new AuthPreferences().getToken()));
    }

    /** Asks for a sync as the screens do and runs the scheduled job as the platform job service would. */
    public static void runAccountSync() throws InterruptedException {
        SyncUtils.TriggerRefresh();
        await(() -> !JobManager.instance().getAllJobRequestsForTag(AccountSyncJob.TAG).isEmpty()); // scheduled on a background thread
        JobRequest request = JobManager.instance().getAllJobRequestsForTag(AccountSyncJob.TAG).iterator().next();
        JobProxy.Common common = new JobProxy.Common(Injector.getApplicationContext(), new JobCat("test"), request.getJobId());
        common.executeJobRequest(common.getPendingRequest(true, true), null);
    }

    /** The phone's position, as its GPS provider reports it. */
    public static void located(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        ShadowLooper.idleMainLooper();
    }

    /** The map a screen's map fragment shows. */
    public static MapboxMap map(FragmentManager fm, int id) {
        MapboxMap[] map = new MapboxMap[1];
        ((MapView) fm.findFragmentById(id).requireView()).getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    /** Runs the main looper, its clock too, until the condition holds (answers come on OkHttp's threads). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper(25, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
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
        AccountManager accounts = Injector.getDependency(Injector.getApplicationContext(), AccountManager.class);
        if (accounts.getConnectedAccount() != null) {
            accounts.invalidateAuthToken("trigger.event.logout");
        }
        EventBus.clearStickyEvents("trigger.event.logout", "trigger.event.session_expired");
        JobConfig.reset();
        server.close();
    }
}
