package com.torsatia.android.findsterduo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class Constants {

    /**
     * Read permissions asked for on social sign-in.
     */
    public static final List<String> FB_PERMISSION = Collections.unmodifiableList(Arrays.asList("public_profile", "email"));

    private Constants() {
    }
}
