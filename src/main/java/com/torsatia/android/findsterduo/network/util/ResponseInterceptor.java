/*
 * OkHttp interceptor that lets each call proceed and logs its method, URL and status. On HTTP 401
 * it invalidates the connected account's token, then returns the response unchanged.
 */
package com.torsatia.android.findsterduo.network.util;

import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.AccountManager;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import org.droidparts.Injector;

/**
 * Logs each call; a 401 ends the session of the connected account.
 */
public class ResponseInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        Log.d("Network", request.method() + " " + request.url() + " " + response.code());
        if (response.code() == 401) {
            // The AccountManager is looked up from the DroidParts injector each time a 401
            // arrives, not held in a field.
            AccountManager accountManager = Injector.getDependency(Injector.getApplicationContext(), AccountManager.class);
            // With no connected account, a 401 causes nothing beyond the log line.
            if (accountManager.getConnectedAccount() != null) {
                accountManager.invalidateAuthToken("trigger.event.session_expired");
            }
        }
        return response;
    }
}
