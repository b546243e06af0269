/*
 * Declares the operations an analytics backend adapter must provide: sign-up, login and logout
 * results, free-form event maps, user properties, queuing event maps and flushing them, page views
 * with an optional date, and exceptions.
 */
package com.torsatia.android.findsterduo.analytics.interfaces;

import java.util.Date;
import java.util.Map;

/**
 * Interface for analytics tracker adapters.
 */
public interface TrackerAdapter {

    public void logSignUp(boolean success, String error, String user);

    public void logLogin(boolean success, String error, String user, String provider);

    public void logLogout();

    public void logEvent(Map<String, Object> params);

    public void clearUser();

    public void setUserProperty(String variable, String name);

    public void queue(Map<String, Object> params);

    public void flush();

    public void logPageView(String label);

    public void logPageView(String label, Date date);

    public void logException(Throwable t);
}
