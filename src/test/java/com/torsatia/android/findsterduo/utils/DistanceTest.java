/*
 * Checks the spherical geometry in SphericalUtil and the map helpers in MapUtils. The tests cover
 * great-circle distance, heading and offset, random points inside a radius, NMEA parsing, ordering
 * of fence corners, dropping impossible jumps from walk history, and distance text in metric or
 * imperial units. Before each test the droidparts Injector is set up with the Robolectric
 * application. The unit tests store the chosen unit through Preferences and expect MapUtils'
 * output to follow it.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.data.local.HistoryEntry;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DistanceTest {

    private static final LL ORIGIN = new LL(48, 11);

    @Before
    public void setUp() {
        Injector.setUp(RuntimeEnvironment.getApplication());
    }

    @Test
    public void distancesMatchKnownGreatCircleValues() {
        // one degree of a great circle on the 6371009 m sphere
        assertEquals(111195.08, SphericalUtil.computeDistanceBetween(new LL(0, 0), new LL(1, 0)), 0.01);
        // One degree of longitude on the equator has the same length as one degree of latitude.
        assertEquals(111195.08, MapUtils.distanceBetween(new LL(0, 0), new LL(0, 1)), 0.01);
        // Paris to London
        assertEquals(343557, SphericalUtil.computeDistanceBetween(new LL(48.8566, 2.3522), new LL(51.5074, -0.1278)), 1);
    }

    @Test
    public void headingAndOffsetAgree() {
        assertEquals(0, SphericalUtil.computeHeading(new LL(0, 0), new LL(1, 0)), 1e-9);
        assertEquals(90, SphericalUtil.computeHeading(new LL(0, 0), new LL(0, 1)), 1e-9);
        // Due west comes back as -90, not 270.
        assertEquals(-90, SphericalUtil.computeHeading(new LL(0, 0), new LL(0, -1)), 1e-9);
        // Offsetting north by one degree's length lands on latitude 1, so offset and distance use
        // the same sphere.
        LL north = SphericalUtil.computeOffset(new LL(0, 0), 111195.08, 0);
        assertEquals(1, north.getLatitude(), 1e-6);
        assertEquals(0, north.getLongitude(), 1e-6);
        LL ne = SphericalUtil.computeOffset(ORIGIN, 1000, 45);
        // Offsetting 1000 m at 45 degrees and measuring back returns the same distance and
        // heading.
        assertEquals(1000, SphericalUtil.computeDistanceBetween(ORIGIN, ne), 0.01);
        assertEquals(45, SphericalUtil.computeHeading(ORIGIN, ne), 0.001);
        // 5000 m east is about 0.044966 degrees, and 179.99 + 0.044966 = 180.034966 wraps across
        // the antimeridian to -179.965034.
        assertEquals(-179.965034, SphericalUtil.computeOffset(new LL(0, 179.99), 5000, 90).getLongitude(), 1e-6);
    }

    @Test
    public void randomLocationStaysWithinItsRadius() {
        for (int i = 0; i < 200; i++) {
            // Each of 200 samples must lie within the 3 m radius, with 0.01 m of slack for
            // rounding.
            assertTrue(SphericalUtil.computeDistanceBetween(ORIGIN, MapUtils.getRandomLocation(ORIGIN, 3)) <= 3.01);
        }
    }

    @Test
    public void nmeaPositionsReadDegreesAndMinutes() throws IOException {
        // The last two integer digits before the point are minutes: 4807.4660 is 48 + 7.4660 / 60
        // = 48.1244333, and 01131.0000 is 11 + 31 / 60 = 11.5166667.
        LL munich = MapUtils.nmeaStringToLatLng("4807.4660,N,01131.0000,E");
        assertEquals(48.1244333, munich.getLatitude(), 1e-7);
        assertEquals(11.5166667, munich.getLongitude(), 1e-7);
        // S and W negate the value: 33 + 51 / 60 = 33.85 and 151 + 12 / 60 = 151.2.
        LL south = MapUtils.nmeaStringToLatLng("3351.0000,S,15112.0000,W");
        assertEquals(-33.85, south.getLatitude(), 1e-9);
        assertEquals(-151.2, south.getLongitude(), 1e-9);
        // An unknown hemisphere letter, too few fields and non-digit degrees must each throw
        // IOException.
        for (String bad : new String[]{"4807.4660,X,01131.0000,E", "48,N,011", "ab07.0,N,01131.0,E"}) {
            try {
                MapUtils.nmeaStringToLatLng(bad);
                // AssertionError is not an IOException, so it escapes the catch below and fails
                // the test when a bad string is accepted.
                throw new AssertionError(bad);
            } catch (IOException expected) {
                // refused
            }
        }
    }

    @Test
    public void fenceCornersAreOrderedAroundTheirCentre() {
        ArrayList<LL> corners = new ArrayList<>(Arrays.asList(new LL(48, 11), new LL(48.01, 11.01), new LL(48, 11.01), new LL(48.01, 11)));
        // Starting from the south-west corner, the result runs to south-east, north-east and
        // north-west, counter-clockwise with north up; the list comparison relies on LL equality
        // by value.
        assertEquals(Arrays.asList(new LL(48, 11), new LL(48, 11.01), new LL(48.01, 11.01), new LL(48.01, 11)), MapUtils.sort(corners));
        // A latitude of 0 counts as invalid, as does null.
        assertFalse(MapUtils.isLLValid(new LL(0, 11)));
        assertFalse(MapUtils.isLLValid(null));
        assertTrue(MapUtils.isLLValid(ORIGIN));
    }

    private static HistoryEntry entry(String walk, long seconds, LL at) {
        // Times are given in seconds and stored as milliseconds; a location is set only when one
        // is passed, so a null leaves the entry without a fix.
        HistoryEntry e = new HistoryEntry(null, new Date(seconds * 1000));
        e.setWalkUid(walk);
        if (at != null) e.setLocation(at);
        return e;
    }

    @Test
    public void jumpsFasterThanAPetCanRunAreDroppedPerWalk() {
        // 10 s allow 10 x 3.2 + 35.7 = 67.7 m
        HistoryEntry start = entry("a", 0, ORIGIN);
        assertFalse(SphericalUtil.checkJump(start, entry("a", 10, SphericalUtil.computeOffset(ORIGIN, 67, 0))));
        // 69 m is past the 67.7 m allowed for 10 s, while the 67 m above stayed inside.
        assertTrue(SphericalUtil.checkJump(start, entry("a", 10, SphericalUtil.computeOffset(ORIGIN, 69, 0))));

        HistoryEntry noFix = entry("a", 5, null);
        HistoryEntry jump = entry("a", 20, SphericalUtil.computeOffset(ORIGIN, 500, 90));
        HistoryEntry near = entry("a", 30, SphericalUtil.computeOffset(ORIGIN, 100, 0));
        HistoryEntry otherWalk = entry("b", 25, SphericalUtil.computeOffset(ORIGIN, 5000, 0));
        // noFix has no location, so it is dropped. jump is 500 m from start, where 20 s allow 99.7
        // m, so it is dropped too. otherWalk is kept because it is compared only within walk b.
        // near is 100 m from start, where 30 s allow 131.7 m, so keeping it means it is measured
        // from start, not from the dropped jump. Input order is kept.
        List<HistoryEntry> kept = SphericalUtil.filterEntries(Arrays.asList(start, noFix, jump, otherWalk, near));
        assertEquals(Arrays.asList(start, otherWalk, near), kept);
    }

    @Test
    public void distanceTextFollowsTheChosenUnit() {
        Preferences preferences = new Preferences();
        preferences.setDistanceUnit(Preferences.DistanceUnit.METER);
        // The metre value is cut, not rounded: 850.9 gives 850 m.
        assertEquals("850 m", MapUtils.formatDistanceWithUnit(850.9));
        assertEquals("1.5", MapUtils.formatDistance(1500));
        // 1500 m shows as 1.5 with the unit KM, while 999 m stays in Meters.
        assertEquals("KM", MapUtils.formatDistanceSampleUnit(1500));
        assertEquals("Meters", MapUtils.formatDistanceUnit(999));
        assertArrayEquals(new float[]{1.5f, 0f}, MapUtils.convertToKmOrMiles(new float[]{1500, 0}, Preferences.DistanceUnit.METER), 1e-6f);

        preferences.setDistanceUnit(Preferences.DistanceUnit.YARD);
        // 850 / 0.9144 = 929.57 yards, cut to 929.
        assertEquals("929 yd", MapUtils.formatDistanceWithUnit(850));
        assertEquals("Miles", MapUtils.formatDistanceUnit(1609.344));
        // 3218.688 m is exactly two miles of 1609.344 m.
        assertEquals("2.0 mi", MapUtils.formatDistanceWithUnit(3218.688));
        assertArrayEquals(new float[]{1f}, MapUtils.convertToKmOrMiles(new float[]{1609.344f}, Preferences.DistanceUnit.YARD), 1e-6f);
    }
}
