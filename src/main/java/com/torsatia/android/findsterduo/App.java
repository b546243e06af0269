/*
 * Sets up app-wide services once per process: dependency injection, the logger chain, the crash
 * handler, foreground tracking, analytics, background jobs and two fonts registered by name.
 * addHttpInterceptor lets any code that builds an OkHttp client attach the same two request
 * interceptors.
 */
package com.torsatia.android.findsterduo;

import android.app.Application;
import android.graphics.Typeface;

import com.evernote.android.job.JobManager;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.care.util.HttpRequestInterceptor;
import com.torsatia.android.findsterduo.helper.CustomUncaughtExceptionHandler;
import com.torsatia.android.findsterduo.helper.Foreground;
import com.torsatia.android.findsterduo.jobs.MainJobCreator;
import com.torsatia.android.findsterduo.logging.FileLogger;
import com.torsatia.android.findsterduo.logging.InstabugLogger;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.logging.LogCatLogger;
import com.torsatia.android.findsterduo.network.util.BaseUrlInterceptor;

import cat.ppicas.customtypeface.CustomTypeface;
import okhttp3.OkHttpClient;

import org.droidparts.Injector;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // This runs first because later code, such as AuthPreferences, reads the application
        // context through Injector.
        Injector.setUp(this);
        // The loggers are built one inside another, with the file logger outermost, and installed
        // as the single Log back end.
        Log.setLogging(new FileLogger(this, new LogCatLogger(new InstabugLogger())));
        Thread.setDefaultUncaughtExceptionHandler(new CustomUncaughtExceptionHandler());
        Foreground.init(this);
        AnalyticsTrackers.initialize(this);
        JobManager.create(this).addJobCreator(new MainJobCreator());
        // Views look fonts up by these registered names. If an asset file is missing,
        // createFromAsset throws and start-up stops.
        CustomTypeface.getInstance().registerTypeface("avenir_next", Typeface.createFromAsset(getAssets(), "fonts/avenir_next.ttf"));
        CustomTypeface.getInstance().registerTypeface("avenir_next_italic", Typeface.createFromAsset(getAssets(), "fonts/avenir_next_italic.ttf"));
    }

    /**
     * Adds what every API client needs: the base-URL setting and the session token.
     */
    public void addHttpInterceptor(OkHttpClient.Builder builder) {
        // OkHttp runs application interceptors in the order they were added, so the base URL is
        // applied before the session-token step sees the request.
        builder.addInterceptor(new BaseUrlInterceptor());
        builder.addInterceptor(new HttpRequestInterceptor());
    }
}
