/*
 * Builds OkHttp clients the way the app does, by handing a builder to App.addHttpInterceptor, and
 * checks what that interceptor does to each request. With a base URL set in DevPreferences, the
 * host is rewritten to it while the path and query are kept; without one, the URL is untouched.
 * The AuthPreferences token goes out as a Bearer header, and with no token nothing reaches the
 * server. The MockWebServer rule starts and stops a server for each test.
 */
package com.torsatia.android.findsterduo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.torsatia.android.findsterduo.App;
import com.torsatia.android.findsterduo.account.AuthPreferences;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What App adds to every API client (base-URL setting, session token), against a stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {

    @Rule
    public MockWebServer server = new MockWebServer();

    /**
     * Each call gets a new builder with the app's interceptor already added, so any interceptor a
     * test adds comes after it.
     */
    private static OkHttpClient.Builder appClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        ((App) RuntimeEnvironment.getApplication()).addHttpInterceptor(builder);
        return builder;
    }

    private String call(String url) throws IOException {
        server.enqueue(new MockResponse().setBody("ok"));
        // Queues one "ok" reply before the call and returns the body text.
        return appClient().build().newCall(new Request.Builder().url(url).build()).execute().body().string();
    }

    @Test
    public void baseUrlSettingRedirectsEveryHost() throws Exception {
        new DevPreferences().setApiBaseUrl(server.url("/").toString());
        new AuthPreferences().setToken("abc");
        assertEquals("ok", call("https://firmware.tracker.example/api/v2/firmwares/?stage=p"));
        // The host was replaced, but the path and query string arrived unchanged.
        assertEquals("/api/v2/firmwares/?stage=p", server.takeRequest().getPath());
    }

    @Test
    public void withoutSettingHostsStay() throws Exception {
        new DevPreferences().setApiBaseUrl(null);
        new AuthPreferences().setToken("abc");
        String[] seen = new String[1];
        // This interceptor runs after the app's, so it sees the request as the app left it. It
        // records the URL and answers with an empty 200 itself, so nothing goes over the network.
        appClient().addInterceptor(chain -> {
            seen[0] = chain.request().url().toString();
            return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1).code(200).message("OK")
                    .body(ResponseBody.create(MediaType.parse("text/plain"), "")).build();
        }).build().newCall(new Request.Builder().url("https://nps.tracker.example/nps/v1/responses/").build()).execute();
        assertEquals("https://nps.tracker.example/nps/v1/responses/", seen[0]);
    }

    @Test
    public void tokenGoesAsBearerHeader() throws Exception {
        new DevPreferences().setApiBaseUrl(server.url("/").toString());
        new AuthPreferences().setToken("abc");
        call("https://api.tracker-app.example/duo/sync/all/");
        assertEquals("Bearer abc", server.takeRequest().getHeader("Authorization"));
    }

    @Test
    public void noTokenSendsNothing() throws Exception {
        new DevPreferences().setApiBaseUrl(server.url("/").toString());
        new AuthPreferences().setToken(null);
        // An IOException is tolerated; the test only checks that no request reached the server.
        try {
            call("https://api.tracker-app.example/duo/sync/all/");
        } catch (IOException expected) {
            // refused before sending
        }
        // With the one-second timeout, takeRequest returns null when nothing was recorded.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS));
    }
}
