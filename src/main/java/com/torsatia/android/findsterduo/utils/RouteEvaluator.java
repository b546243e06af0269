/*
 * Interpolates linearly between two LL values for an animator, blending latitude and longitude by
 * the same fraction t.
 */
package com.torsatia.android.findsterduo.utils;

import android.animation.TypeEvaluator;

public class RouteEvaluator implements TypeEvaluator<LL> {

    @Override
    public LL evaluate(float t, LL startValue,
                             LL endValue) {
        // Start latitude 10, end 20 and t 0.25 give 10 + 0.25·10 = 12.5; plain subtraction means
        // no wrapping at ±180.
        return new LL(  startValue.getLatitude() + t * (endValue.getLatitude()- startValue.getLatitude()),
                startValue.getLongitude() + t * (endValue.getLongitude()- startValue.getLongitude())
                );
    }
}
