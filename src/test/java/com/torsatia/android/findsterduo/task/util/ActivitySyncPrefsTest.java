/*
 * Checks that ActivitySyncPrefs keeps a resume point per device uuid and address pair and forgets
 * it after reset.
 */
package com.torsatia.android.findsterduo.task.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivitySyncPrefsTest {

    @Test
    public void resumePointIsKeptPerDeviceAndAddressUntilReset() {
        ActivitySyncPrefs prefs = new ActivitySyncPrefs();
        // Includes 0xFB, 0x7F and 0xFF, so sign and high-bit bytes must survive storage unchanged.
        byte[] data = {(byte) 0xFB, 0x00, 0x7F, (byte) 0xFF};

        prefs.setResume("uuid-1", 0x100, data, 4);

        assertTrue(prefs.shouldResume("uuid-1", 0x100));
        assertArrayEquals(data, prefs.getDataSynced("uuid-1", 0x100));
        assertEquals(4, prefs.getBytesSynced("uuid-1", 0x100));
        assertFalse(prefs.shouldResume("uuid-1", 0x200));
        // An unknown uuid yields an empty array, not null.
        assertEquals(0, prefs.getDataSynced("uuid-2", 0x100).length);

        prefs.reset("uuid-1", 0x100);
        assertFalse(prefs.shouldResume("uuid-1", 0x100));
    }
}
