/*
 * Checks PolyUtil.containsLocation on a concave fence, a fence across the 180th meridian, and a
 * geodesic against a rhumb-line edge. Its last argument picks between the two edge kinds. It also
 * checks how the tolerance given to PolyUtil.simplify decides which middle points of a line
 * survive. LL points are passed wherever LatLng is expected.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PolygonTest {

    private static LL ll(double lat, double lng) {
        return new LL(lat, lng);
    }

    // An L-shaped fence: the square 48..48.002 x 11..11.002 without its north-east quarter.
    private final List<LL> fence = Arrays.asList(ll(48.000, 11.000), ll(48.002, 11.000), ll(48.002, 11.001),
            ll(48.001, 11.001), ll(48.001, 11.002), ll(48.000, 11.002));

    @Test
    public void pointInConcaveFenceIsFoundInsideOnlyWhereTheFenceIs() {
        // The first three points sit in the south-west, north-west and south-east quarters, which
        // are inside. The north-east quarter at 48.0015, 11.0015 is cut away, so it is outside.
        assertTrue(PolyUtil.containsLocation(ll(48.0005, 11.0005), fence, true));
        assertTrue(PolyUtil.containsLocation(ll(48.0015, 11.0005), fence, true));
        assertTrue(PolyUtil.containsLocation(ll(48.0005, 11.0015), fence, true));
        assertFalse(PolyUtil.containsLocation(ll(48.0015, 11.0015), fence, true));
        assertFalse(PolyUtil.containsLocation(ll(47.9999, 11.0005), fence, true));
        assertFalse(PolyUtil.containsLocation(ll(48.0005, 11.0021), fence, true));
        assertTrue("a corner counts as inside", PolyUtil.containsLocation(ll(48.002, 11.000), fence, true));
        // An empty fence contains nothing.
        assertFalse(PolyUtil.containsLocation(ll(48.0005, 11.0005), new ArrayList<LL>(), true));
    }

    @Test
    public void fenceAcrossTheDateLineStillHoldsItsInside() {
        // The square runs from 179 east to 179 west, the short way across the date line. Points at
        // 179.9 and -179.9 fall inside and 0 falls outside, whichever edge kind is used.
        List<LL> square = Arrays.asList(ll(-1, 179), ll(1, 179), ll(1, -179), ll(-1, -179));
        assertTrue(PolyUtil.containsLocation(ll(0, 179.9), square, true));
        assertTrue(PolyUtil.containsLocation(ll(0, -179.9), square, false));
        assertFalse(PolyUtil.containsLocation(ll(0, 0), square, true));
    }

    @Test
    public void geodesicEdgeBulgesPolewardsUnlikeARhumbLine() {
        // the great circle between (60, 0) and (60, 90) passes well north of latitude 60 at 45 E
        List<LL> band = Arrays.asList(ll(0, 0), ll(60, 0), ll(60, 90), ll(0, 90));
        // Only the geodesic edge passes north of 65 degrees at 45 E, so the point is inside with
        // true and outside with false.
        assertTrue(PolyUtil.containsLocation(ll(65, 45), band, true));
        assertFalse(PolyUtil.containsLocation(ll(65, 45), band, false));
    }

    @Test
    public void simplifyDropsPointsWithinToleranceAndKeepsTheEnds() {
        // about 111 m a step north; the middle points stray 5 m and 30 m east
        double m = 1 / (111195.0 * Math.cos(Math.toRadians(48)));
        List<LatLng> line = new ArrayList<>(Arrays.<LatLng>asList(ll(48.000, 11), ll(48.001, 11 + 5 * m),
                ll(48.002, 11 + 30 * m), ll(48.003, 11)));
        // At 10 m the 5 m stray is dropped and the 30 m one kept. The same LatLng objects come
        // back, in order.
        List<LatLng> at10 = PolyUtil.simplify(line, 10.0);
        assertEquals(3, at10.size());
        assertSame(line.get(0), at10.get(0));
        assertSame(line.get(2), at10.get(1));
        assertSame(line.get(3), at10.get(2));
        // At 40 m only the two ends remain, and at 1 m all four points stay.
        assertEquals(2, PolyUtil.simplify(line, 40.0).size());
        assertEquals(4, PolyUtil.simplify(line, 1.0).size());
    }
}
