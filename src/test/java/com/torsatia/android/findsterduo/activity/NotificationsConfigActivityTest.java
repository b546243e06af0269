/*
 * Tests the notification settings screen after a StubServer sign-in. Turning the master switch off
 * must empty the list of eleven type rows and write the global flag and each type as disabled in
 * Preferences; turning it on again restores both the rows and the types. The second test reads the
 * first laid-out row and flips one type with its own switch, leaving the others enabled.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Notification preferences: the master switch writes every type and empties or fills the rows. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsConfigActivityTest {

    @Test
    public void masterSwitchTurnsAllTypesOffAndOn() throws Exception {
        try (StubServer server = new StubServer()) {
            SignedIn.signIn(server);
            NotificationsConfigActivity screen = Robolectric.buildActivity(NotificationsConfigActivity.class).setup().get();
            RecyclerView rows = screen.findViewById(R.id.notifiction_config_recyclerview);
            SwitchCompat all = screen.findViewById(R.id.notification_config_all_switch);
            // There are eleven rows, one per type listed, while the master switch is on.
            assertEquals(11, rows.getAdapter().getItemCount());
            all.setChecked(false);
            assertEquals(0, rows.getAdapter().getItemCount());
            // Turning the master off clears both the overall flag and a single type, LOW_BATTERY
            // here.
            assertFalse(new Preferences().isNotificationsEnabled());
            assertFalse(new Preferences().isNotificationEnabled(NotificationType.LOW_BATTERY));
            all.setChecked(true);
            assertEquals(11, rows.getAdapter().getItemCount());
            // Re-enabling restores the individual types as well as the rows.
            assertEquals(true, new Preferences().isNotificationEnabled(NotificationType.LOW_BATTERY));
        }
    }

    /** The screen shows its title and the rows on screen; a row's switch turns its type off. */
    @Test
    public void typesAreListedOnScreenAndSwitchOneByOne() throws Exception {
        try (StubServer server = new StubServer()) {
            SignedIn.signIn(server);
            NotificationsConfigActivity screen = Robolectric.buildActivity(NotificationsConfigActivity.class).setup().get();
            // Idling lets the list lay out, so it has a height and child rows to read.
            ShadowLooper.idleMainLooper();
            RecyclerView rows = screen.findViewById(R.id.notifiction_config_recyclerview);
            assertEquals("Notification settings", ((TextView) screen.findViewById(R.id.toolbar_title)).getText().toString());
            assertTrue(rows.getHeight() > 0 && rows.getChildCount() > 0);
            View first = rows.getChildAt(0);
            // The list begins with the GUARDIAN_CONNECTED row, and its switch starts checked.
            assertEquals("Guardian Connected", ((TextView) first.findViewById(R.id.notification_config_row_text)).getText().toString());
            SwitchCompat one = first.findViewById(R.id.notification_config_row_switch);
            assertTrue(one.isShown() && one.isChecked());
            one.performClick();
            // Only the clicked type is turned off, and LOW_BATTERY stays on.
            assertFalse(new Preferences().isNotificationEnabled(NotificationType.GUARDIAN_CONNECTED));
            assertTrue(new Preferences().isNotificationEnabled(NotificationType.LOW_BATTERY));
        }
    }
}
