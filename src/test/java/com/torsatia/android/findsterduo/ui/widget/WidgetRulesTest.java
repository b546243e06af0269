/*
 * Checks the arc geometry of CircularChartView and the timing of Typewriter, advancing the main
 * looper's clock by fixed amounts. Each chart arc is a start angle and a sweep, and the Typewriter
 * tests count typed characters after each step of the clock.
 */
package com.torsatia.android.findsterduo.ui.widget;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WidgetRulesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void chartArcsFollowEachOtherAndStopAtAFullRing() {
        CircularChartView chart = new CircularChartView(context, null);
        chart.setStats(new float[]{45});
        // Arcs start at -90, the top of the circle, and sweep 3.6 degrees per unit, so 45 gives
        // 162.
        assertArrayEquals(new float[]{-90, 162}, chart.arcs()[0], 0.01f);

        chart.setStats(new float[]{130});
        // 130 would sweep 468, but the sweep stops at a full 360.
        assertArrayEquals(new float[]{-90, 360}, chart.arcs()[0], 0.01f);

        chart.setStats(new float[]{80, 50, -5});
        float[][] arcs = chart.arcs();
        assertArrayEquals(new float[]{-90, 288}, arcs[0], 0.01f);
        // The second arc starts where the first ends, -90 + 288 = 198, and its 180 degrees shrink
        // to the 72 left in the ring.
        assertArrayEquals(new float[]{198, 72}, arcs[1], 0.01f);
        // A negative value gets no sweep.
        assertEquals(0, arcs[2][1], 0.01f);
    }

    @Test
    public void chartStartAnimationGrowsTheArcsToTheirValues() {
        CircularChartView chart = new CircularChartView(context, null);
        chart.setStats(new float[]{50});
        chart.playStartAnimation();
        // Right after the animation starts, the sweep is 0.
        assertEquals(0, chart.arcs()[0][1], 0.01f);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // After 1100 ms the sweep has reached its full value, 50 x 3.6 = 180.
        assertEquals(180, chart.arcs()[0][1], 0.01f);
    }

    @Test
    public void typewriterTypesOneCharacterPerDelayThenCallsBack() {
        Typewriter typewriter = new Typewriter(context, null);
        Typewriter[] finished = new Typewriter[1];
        typewriter.setCallback(view -> finished[0] = view);
        typewriter.setCharacterDelay(10);
        typewriter.setText("old");

        typewriter.animateText("Hi!");
        // animateText drops the earlier "old" text at once.
        assertEquals("", typewriter.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // Two 10 ms delays have passed, so two characters are typed and the callback has not fired
        // yet.
        assertEquals("Hi", typewriter.getText().toString());
        assertNull(finished[0]);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals("Hi!", typewriter.getText().toString());
        // The callback receives the view itself once the last character is in.
        assertSame(typewriter, finished[0]);
    }

    @Test
    public void stoppedTypewriterTypesNoMore() {
        Typewriter typewriter = new Typewriter(context, null);
        typewriter.setCharacterDelay(10);
        typewriter.animateText("Hello");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        typewriter.stopAnimation();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The one character typed before stopAnimation stays, and nothing more is added during the
        // next 100 ms.
        assertEquals("H", typewriter.getText().toString());
    }
}
