/*
 * Annotation holding one or more deep-link strings for the app.
 */
package com.torsatia.android.findsterduo.helper.deeplinking;

public @interface AppDeepLink {
    String[] value();
}
