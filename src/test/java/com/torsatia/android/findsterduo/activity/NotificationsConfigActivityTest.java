package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            assertEquals(11, rows.getAdapter().getItemCount());
            all.setChecked(false);
            assertEquals(0, rows.getAdapter().getItemCount());
            assertFalse(new Preferences().isNotificationsEnabled());
            assertFalse(new Preferences().isNotificationEnabled(NotificationType.LOW_BATTERY));
            all.setChecked(true);
            assertEquals(11, rows.getAdapter().getItemCount());
            assertEquals(true, new Preferences().isNotificationEnabled(NotificationType.LOW_BATTERY));
        }
    }
}
