/*
 * OkHttp interceptor that adds a bearer token plus fixed app version and OS headers to each
 * request, reading the token from a new AuthPreferences on every call.
 */
package com.torsatia.android.findsterduo.care.util;

import com.torsatia.android.findsterduo.account.AuthPreferences;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class HttpRequestInterceptor implements Interceptor {


    @Override
    public Response intercept(final Chain chain) throws IOException {
        final AuthPreferences authPreferences = new AuthPreferences();

        String token = authPreferences.getToken();
        if (token != null) {

            final Request newReq = chain.request().newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .header("X-App-Version", "2.6.5")
                    .header("X-App-OS", "android")
                    .build();
            return chain.proceed(newReq);
        } else {
            // With no stored token the request is never sent; the IOException fails the whole call
            // instead.
            throw new IOException("Null token");
        }
    }
}
