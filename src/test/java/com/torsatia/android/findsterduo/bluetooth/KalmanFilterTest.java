/*
 * Checks the RSSI filter: the first reading is taken as is, later readings move the estimate part
 * of the way toward them, alternating noise averages out, and reset makes the next reading count
 * as the first again.
 */
package com.torsatia.android.findsterduo.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torsatia.android.findsterduo.bluetooth.filter.KalmanFilter;

import org.junit.Test;

public class KalmanFilterTest {

    @Test
    public void firstReadingSetsTheEstimate() {
        KalmanFilter filter = new KalmanFilter();
        assertEquals(-120, filter.applyFilter(-120), 0);
        assertEquals(-120, filter.getEstimatedRSSI(), 0);
    }

    @Test
    public void aStepIsFollowedGraduallyAndReached() {
        KalmanFilter filter = new KalmanFilter();
        filter.applyFilter(-120);
        double first = filter.applyFilter(-60);
        // After the jump from -120 to -60, the estimate must lie strictly between -120 and -70, so
        // one reading is neither ignored nor followed fully.
        assertTrue(first > -120 && first < -70);
        double estimate = first;
        for (int i = 0; i < 40; i++) {
            double next = filter.applyFilter(-60);
            assertTrue(next >= estimate);
            estimate = next;
        }
        assertEquals(-60, estimate, 1);
    }

    @Test
    public void noiseIsSmoothed() {
        KalmanFilter filter = new KalmanFilter();
        filter.applyFilter(-70);
        for (int i = 0; i < 50; i++) {
            double estimate = filter.applyFilter(i % 2 == 0 ? -80 : -60);
            // The first ten readings are skipped while the estimate settles. After that it must
            // stay within 3 of -70, the mean of the alternating -80 and -60.
            if (i >= 10) assertEquals(-70, estimate, 3);
        }
    }

    @Test
    public void resetForgetsTheHistory() {
        KalmanFilter filter = new KalmanFilter();
        filter.applyFilter(-120);
        filter.applyFilter(-110);
        filter.reset();
        assertEquals(-50, filter.applyFilter(-50), 0);
    }
}
