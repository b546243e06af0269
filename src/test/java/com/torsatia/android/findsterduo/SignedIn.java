package com.torsatia.android.findsterduo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.app.Application;
import android.content.Context;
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
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.account.AccountAuthenticator;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.jobs.AccountSyncJob;
import com.torsatia.android.findsterduo.manager.AccountManager;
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

    public final StubServer server;
    public final long userId;
    public final String accountType;

    public SignedIn() throws Exception {
        Context app = Injector.getApplicationContext();
        server = new StubServer();
        userId = server.addUser(EMAIL, "secret").get("id").getAsLong();
        new DevPreferences().setApiBaseUrl(server.url());
        // jobs run on the test's thread, so a job is done when it returns
        JobConfig.setExecutorService(MoreExecutors.newDirectExecutorService());
        accountType = app.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(accountType);
        shadowOf((Application) app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RemoteUser user = AccountManager.sServerAuthenticate.userSignIn(EMAIL, "secret");
        AccountManager accounts = Injector.getDependency(app, AccountManager.class);
        accounts.createAccount(user, "com.torsatia.android.findsterduo.auth.full_access", accountType);
        new Preferences().setDidSignIn(true);
        // SplashActivity asks Android for the token, and Android asks the app's authenticator
        Bundle result = new AccountAuthenticator(app).getAuthToken(null, new Account(EMAIL, accountType),
                "com.torsatia.android.findsterduo.auth.full_access", null);
        accounts.setConnectedAccount(result.getString("authAccount"), result.getString("authtoken"), null, false);
        assertTrue(accounts.getConnectedAccount() != null && user.api_access_token.equals(new AuthPreferences().getToken()));
    }

    /** Asks for a sync as the screens do and runs the scheduled job as the platform job service would. */
    public static void runAccountSync() {
        SyncUtils.TriggerRefresh();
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
