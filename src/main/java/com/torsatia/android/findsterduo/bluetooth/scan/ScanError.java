/*
 * Lists the conditions that keep a scan from running. Each constant carries a drawable, a
 * description string resource and a fixed English title for the screen that explains the problem.
 */
package com.torsatia.android.findsterduo.bluetooth.scan;

import com.torsatia.android.findsterduo.R;

public enum ScanError {

    BLUETOOTH_OFF {
        @Override
        public int imgResId() {
            return R.drawable.bluetooth_animation;
        }

        @Override
        public int descriptionResId() {
            return R.string.pair_guardian_bluetooth_off;
        }

        @Override
        public String title() {
            return "Bluetooth Off";
        }
    },
    GPS_OFF {
        @Override
        public int imgResId() {
            return R.drawable.gps_animation;
        }

        @Override
        public int descriptionResId() {
            return R.string.pair_guardian_gps_off;
        }

        @Override
        public String title() {
            return "GPS Off";
        }
    },
    LOCATION_PERMISSION {
        @Override
        public int imgResId() {
            return R.drawable.location_permission;
        }

        @Override
        public int descriptionResId() {
            return R.string.pair_guardian_location_permission;
        }

        @Override
        public String title() {
            return "Location Permission";
        }
    };

    /**
     * Declared abstract so every constant must supply all three values; a constant added without
     * them fails to compile.
     */
    public abstract int imgResId();

    public abstract int descriptionResId();

    public abstract String title();
}
