/*
 * Declares an empty public class with no fields or methods.
 */
package com.torsatia.android.findsterduo.helper;

public class AppDeepLinkModule {}
