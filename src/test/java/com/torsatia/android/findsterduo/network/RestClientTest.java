/*
 * Checks how RestClient handles the signed-in session, using MockWebServer as the API base URL and
 * a connected account with token "abc" set before each test. A 401 from syncAll throws and clears
 * both the connected account and the stored token. Other error statuses also throw but keep both.
 * Sign-in goes out without an Authorization header and builds a RemoteUser from the JWT payload
 * and the refresh token in the reply.
 */
package com.torsatia.android.findsterduo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.app.Application;
import android.util.Base64;

import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.data.remote.RemoteUser;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.io.IOException;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** RestClient's session rules against a stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    private AccountManager accounts;

    @Before
    public void connect() {
        Application app = RuntimeEnvironment.getApplication();
        new DevPreferences().setApiBaseUrl(server.url("/").toString());
        accounts = Injector.getDependency(app, AccountManager.class);
        accounts.setConnectedAccount("ann@example.com", "abc", "r1", false);
    }

    @Test
    public void unauthorizedEndsTheSession() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(401));
        try {
            // syncAll must throw IOException; reaching fail() means the error was swallowed.
            RestClient.instance().syncAll();
            fail();
        } catch (IOException expected) {
            // refused
        }
        // The request carried the token before the 401 came back.
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"));
        assertNull(accounts.getConnectedAccount());
        assertNull(new AuthPreferences().getToken());
    }

    @Test
    public void otherErrorsKeepTheSession() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(500));
        try {
            RestClient.instance().syncAll();
            fail();
        } catch (IOException expected) {
            // refused
        }
        assertNotNull(accounts.getConnectedAccount());
        assertEquals("abc", new AuthPreferences().getToken());
    }

    @Test
    public void signInGoesWithoutTokenAndReadsTheJwt() throws Exception {
        String claims = "{\"user_id\":7,\"email\":\"ann@example.com\",\"first_name\":\"Ann\",\"last_name\":\"Lee\"}";
        // Only the middle segment comes from the claims, encoded as URL-safe Base64 with no
        // padding or line breaks; the outer segments are fixed text.
        String jwt = "e30." + Base64.encodeToString(claims.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".x";
        server.enqueue(new MockResponse().setBody("{\"access\":\"" + jwt + "\",\"refresh\":\"r2\"}"));
        RemoteUser user = AccountManager.sServerAuthenticate.userSignIn("ann@example.com", "pw");
        RecordedRequest request = server.takeRequest();
        // Sign-in sends no Authorization header even though setUp connected an account with a
        // token.
        assertEquals("/api-token-auth/", request.getPath());
        assertNull(request.getHeader("Authorization"));
        // user_id comes from the JWT claims, and the refresh token comes from the reply's
        // "refresh" field.
        assertEquals(7, user.getUser_id());
        assertEquals("r2", user.api_refresh_token);
    }
}
