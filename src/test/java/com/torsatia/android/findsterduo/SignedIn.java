package com.torsatia.android.findsterduo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.FragmentManager;

import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.utils.DevPreferences;
import com.torsatia.android.findsterduo.utils.Preferences;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.droidparts.Injector;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/**
 * A stand-in backend and an account signed in through the app's own sign-in steps (authenticate,
 * create the account, connect it, as SignInActivity and SplashActivity do); the host's account
 * authenticator is registered here.
 */
public final class SignedIn {
    public final StubServer server;
    public final long userId;

    public SignedIn() throws Exception {
        server = new StubServer();
        userId = server.addUser("ann@example.com", "secret").get("id").getAsLong();
        new DevPreferences().setApiBaseUrl(server.url());
        Application app = RuntimeEnvironment.getApplication();
        String type = app.getString(R.string.account_type);
        shadowOf(android.accounts.AccountManager.get(app)).addAuthenticator(type);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        RemoteUser user = AccountManager.sServerAuthenticate.userSignIn("ann@example.com", "secret");
        AccountManager accounts = Injector.getDependency(app, AccountManager.class);
        accounts.createAccount(user, "com.torsatia.android.findsterduo.auth.full_access", type);
        new Preferences().setDidSignIn(true);
        accounts.setConnectedAccount(user.getEmail(), user.api_access_token, null, false);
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
}
