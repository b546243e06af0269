/*
 * Wraps a private SharedPreferences file named "auth" that holds the signed-in user, access token,
 * refresh token and user id. Each setter writes with apply, so getters see the new value at once
 * while the disk write finishes in the background.
 */
package com.torsatia.android.findsterduo.account;

import android.content.Context;
import android.content.SharedPreferences;

import org.droidparts.Injector;

/**
 * Session values kept apart from Preferences, so Preferences.clear() keeps the last e-mail.
 */
public class AuthPreferences {

    private static final String KEY_USER = "user";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";
    private static final String KEY_USER_RID = "user_rid";

    private final SharedPreferences preferences;

    /**
     * The context comes from Injector, so Injector.setUp in App.onCreate must have run before any
     * instance is built.
     */
    public AuthPreferences() {
        preferences = Injector.getApplicationContext().getSharedPreferences("auth", Context.MODE_PRIVATE);
    }

    public String getUser() {
        return preferences.getString(KEY_USER, null);
    }

    public void setUser(String user) {
        preferences.edit().putString(KEY_USER, user).apply();
    }

    public String getToken() {
        return preferences.getString(KEY_TOKEN, null);
    }

    public void setToken(String token) {
        preferences.edit().putString(KEY_TOKEN, token).apply();
    }

    public void setRefreshToken(String refreshToken) {
        preferences.edit().putString(KEY_REFRESH_TOKEN, refreshToken).apply();
    }

    public String getUserRid() {
        return preferences.getString(KEY_USER_RID, null);
    }

    public void setUserRid(String userRid) {
        preferences.edit().putString(KEY_USER_RID, userRid).apply();
    }
}
