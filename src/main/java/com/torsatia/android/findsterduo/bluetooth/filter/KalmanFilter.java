package com.torsatia.android.findsterduo.bluetooth.filter;

/**
 * One-dimensional Kalman filter smoothing RSSI readings (dBm) of a device that moves slowly.
 */
public class KalmanFilter {
    /** Variance the true RSSI drifts by between two readings. */
    private static final double PROCESS_NOISE = 0.5;
    /** Variance of one reading around the true RSSI. */
    private static final double MEASUREMENT_NOISE = 10;

    private double estimate;
    private double errorCovariance;
    private boolean initialized = false;

    /**
     * Adds a reading. The first one after construction or reset becomes the estimate.
     *
     * @return the new estimate
     */
    public double applyFilter(double rssi) {
        if (!initialized) {
            estimate = rssi;
            errorCovariance = MEASUREMENT_NOISE;
            initialized = true;
        } else {
            double prior = errorCovariance + PROCESS_NOISE;
            double gain = prior / (prior + MEASUREMENT_NOISE);
            estimate += gain * (rssi - estimate);
            errorCovariance = (1 - gain) * prior;
        }
        return estimate;
    }

    public double getEstimatedRSSI() {
        return estimate;
    }

    /**
     * Forgets the history; the estimate stays until the next reading replaces it.
     */
    public void reset() {
        initialized = false;
    }
}
