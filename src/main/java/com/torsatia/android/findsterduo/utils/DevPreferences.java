package com.torsatia.android.findsterduo.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.torsatia.android.findsterduo.Variables;

import org.droidparts.Injector;

/**
 * Developer settings: the server base URLs, e.g. to point the app at a local stand-in server. Kept
 * apart from the default preferences so they are easily cleared.
 */
public class DevPreferences {

    private static final String KEY_API_BASE_URL = "dev_api_base_url";
    private static final String KEY_BACKOFFICE_BASE_URL = "dev_backoffice_base_url";

    private final SharedPreferences preferences;

    public DevPreferences() {
        preferences = Injector.getApplicationContext().getSharedPreferences("dev_prefs", Context.MODE_PRIVATE);
    }

    public String getApieBaseUrl() {
        return preferences.getString(KEY_API_BASE_URL, Variables.API_BASE_URL);
    }

    public void setApiBaseUrl(String url) {
        preferences.edit().putString(KEY_API_BASE_URL, url).apply();
    }

    public String getBackofficeBaseUrl() {
        return preferences.getString(KEY_BACKOFFICE_BASE_URL, Variables.BACKOFFICE_BASE_URL);
    }

    public void setBackofficeBaseUrl(String url) {
        preferences.edit().putString(KEY_BACKOFFICE_BASE_URL, url).apply();
    }
}
