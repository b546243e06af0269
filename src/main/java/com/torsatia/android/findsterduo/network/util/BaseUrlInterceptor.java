package com.torsatia.android.findsterduo.network.util;

import com.torsatia.android.findsterduo.Variables;
import com.torsatia.android.findsterduo.utils.DevPreferences;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * When DevPreferences holds an API base URL other than the default, every request goes to its
 * scheme, host and port, absolute URLs of other hosts included; the path stays. Otherwise requests
 * go where the code says.
 */
public class BaseUrlInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String baseUrl = new DevPreferences().getApieBaseUrl();
        HttpUrl base = baseUrl == null || baseUrl.equals(Variables.API_BASE_URL) ? null : HttpUrl.parse(baseUrl);
        if (base == null) {
            return chain.proceed(request);
        }
        HttpUrl url = request.url().newBuilder().scheme(base.scheme()).host(base.host()).port(base.port()).build();
        return chain.proceed(request.newBuilder().url(url).build());
    }
}
