/*
 * Annotation holding one or more deep-link strings for web links.
 */
package com.torsatia.android.findsterduo.helper.deeplinking;

public @interface WebDeepLink {
    String[] value();
}
