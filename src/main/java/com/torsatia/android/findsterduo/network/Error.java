package com.torsatia.android.findsterduo.network;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import java.net.HttpURLConnection;

/**
 * A code corresponding to an error happen from network requests from retrofit. This includes
 * not only server errors but also connection related errors;
 */
public enum Error {
    /**
     * Strings are resolved through ResourceUtils on every call, so they follow the current locale.
     */
    DEFAULT {
        @Override public String title() { return ResourceUtils.getString(R.string.network_error_title);}

        @Override public String message() { return ResourceUtils.getString(R.string.network_error_description); }

        @Override public int icon() { return R.drawable.network_error;}
    },
    TIMEOUT {
        @Override public String title() {return ResourceUtils.getString(R.string.network_timeout_title);}

        @Override public String message() { return ResourceUtils.getString(R.string.network_timeout_description);}

        @Override public int icon() { return R.drawable.slow_connection;}
    },
    NO_CONNECTION {
        @Override public String title() {return ResourceUtils.getString(R.string.network_no_connection_title);}

        @Override public String message() { return ResourceUtils.getString(R.string.network_no_connection_description);}

        @Override public int icon() { return R.drawable.no_internet_connection;}
    },
    /**
     * A canceled request shows nothing: title and message are null and the icon is 0, so callers
     * must check before rendering.
     */
    CANCELED {
        @Override public String title() { return null;}

        @Override public String message() { return null; }

        @Override public int icon() { return 0;}
    },
    PAYMENT {
        @Override public String title() {return ResourceUtils.getString(R.string.network_payment_error_title);}

        @Override public String message() { return ResourceUtils.getString(R.string.network_payment_error_description);}

        @Override public int icon() { return R.drawable.care_cant_renew;}
    }
    ;

    /**
     * Only HTTP 408 maps to TIMEOUT; every other code, including 2xx, yields DEFAULT.
     * NO_CONNECTION, CANCELED and PAYMENT are never returned from here.
     */
    public static Error getError(int httpStatusCode) {
        switch (httpStatusCode) {
            default:
                return Error.DEFAULT;
            case HttpURLConnection.HTTP_CLIENT_TIMEOUT:
                return Error.TIMEOUT;
        }
    }

    /** Get the specific error title to be rendered when the error happens */
    public abstract String title();

    /** Get the specific error message to be rendered when the error happens */
    public abstract String message();

    /** Get the specific error icon to be rendered when the error happens */
    public abstract int icon();
}
