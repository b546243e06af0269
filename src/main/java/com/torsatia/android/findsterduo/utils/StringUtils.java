/*
 * Small string helpers for display and key generation: locale-grouped counts, HTML turned into
 * styled text across API levels, random alphanumeric strings and capitalising the first letter.
 */
package com.torsatia.android.findsterduo.utils;

import android.text.Html;

import java.security.SecureRandom;
import java.text.NumberFormat;

public final class StringUtils {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    private StringUtils() {
    }

    /**
     * A count with the locale's grouping, e.g. 12345 gives "12,345" in English.
     */
    public static String format(int value) {
        // Reads the default locale at the moment of each call, so a locale change applies from the
        // next call on.
        return NumberFormat.getIntegerInstance().format(value);
    }

    @SuppressWarnings("deprecation")
    public static CharSequence fromHtml(String html) {
        // From API 24 the two-argument form with legacy mode is used, because older devices only
        // have the one-argument form.
        return VersionUtils.isAtLeastN() ? Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY) : Html.fromHtml(html);
    }

    /**
     * Random letters and digits, used for device keys.
     */
    public static String randomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is drawn uniformly from the 62 letters and digits. A length of 0
            // gives an empty string, and a negative length makes the StringBuilder constructor
            // throw.
            sb.append(ALPHANUMERIC.charAt(RANDOM.nextInt(ALPHANUMERIC.length())));
        }
        return sb.toString();
    }

    /**
     * "login success" gives "Login success".
     */
    public static String capitalFirstLetter(String text) {
        // Null and empty input are returned unchanged rather than failing on charAt(0).
        if (text == null || text.isEmpty()) return text;
        return Character.toUpperCase(text.charAt(0)) + text.substring(1);
    }
}
