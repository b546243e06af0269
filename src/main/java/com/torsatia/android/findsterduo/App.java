package com.torsatia.android.findsterduo;

import android.app.Application;

import com.torsatia.android.findsterduo.care.util.HttpRequestInterceptor;
import com.torsatia.android.findsterduo.network.util.BaseUrlInterceptor;

import okhttp3.OkHttpClient;

import org.droidparts.Injector;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        Injector.setUp(this);
    }

    /**
     * Adds what every API client needs: the base-URL setting and the session token.
     */
    public void addHttpInterceptor(OkHttpClient.Builder builder) {
        builder.addInterceptor(new BaseUrlInterceptor());
        builder.addInterceptor(new HttpRequestInterceptor());
    }
}
