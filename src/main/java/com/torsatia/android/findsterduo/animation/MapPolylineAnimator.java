/*
 * Declares an empty class with no fields or methods.
 */
package com.torsatia.android.findsterduo.animation;

public class MapPolylineAnimator {

}
