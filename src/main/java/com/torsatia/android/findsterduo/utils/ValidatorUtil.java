package com.torsatia.android.findsterduo.utils;

import java.util.regex.Pattern;

public final class ValidatorUtil {

    /**
     * local@domain: the local part of letters, digits and . _ % + - (not starting or ending with a
     * dot), the domain of dot-separated labels ending in a top-level label of two or more letters.
     */
    private static final Pattern EMAIL = Pattern.compile(
            "[A-Za-z0-9_%+-]+(\\.[A-Za-z0-9_%+-]+)*@([A-Za-z0-9]([A-Za-z0-9-]*[A-Za-z0-9])?\\.)+[A-Za-z]{2,}");

    private static final int PASSWORD_MIN_LENGTH = 8;

    private ValidatorUtil() {
    }

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email).matches();
    }

    /**
     * A name (or any required field) must not be blank.
     */
    public static boolean validateName(String name) {
        return name != null && !name.trim().isEmpty();
    }

    public static boolean validatePassword(String password) {
        return password != null && password.length() >= PASSWORD_MIN_LENGTH;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }
}
