package com.torsatia.android.findsterduo;

/**
 * Settings that differ between server set-ups.
 */
public final class Variables {

    public static final String API_BASE_URL = "https://api.tracker-app.example/";
    public static final String BACKOFFICE_BASE_URL = "https://backoffice.firmware-host.example/";
    /**
     * Help-centre category holding the support articles.
     */
    public static final long SUPPORT_CATEGORY_ID = 360000162857L;

    private Variables() {
    }
}
