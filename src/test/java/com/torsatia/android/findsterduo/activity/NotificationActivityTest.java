/*
 * Covers NotificationActivity against notifications stored through NotificationDataManager after a
 * StubServer sign-in. The first test opens the inbox the way another screen does, through start
 * with a request code. It lists two stored entries, clears them from the menu, and expects the
 * empty layout and an empty store. The second test presses back, expects HomeActivity to be
 * started, and expects the unread count to reach zero once the activity pauses.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.utils.NotificationType;

import org.droidparts.Injector;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubserver.StubServer;

/** Notification inbox opened from the in-app alert: lists stored notifications, clears them all, marks all read on leaving. */
@RunWith(RobolectricTestRunner.class)
public class NotificationActivityTest {

    @Test
    public void listsClearsAllAndMarksRead() throws Exception {
        try (StubServer server = new StubServer()) {
            SignedIn.signIn(server);
            // Fetched from the application so it uses the same storage the activity reads.
            NotificationDataManager stored = Injector.getDependency(RuntimeEnvironment.getApplication(), NotificationDataManager.class);
            stored.create(new Notification("Rex left the safe zone", "Just now", NotificationType.LEAVE_SAFE_ZONE));
            stored.create(new Notification("Low battery", "Charge Rex's collar", NotificationType.LOW_BATTERY));
            // Any built activity can host the call, because start only needs one to fire the
            // intent for a result.
            LicensesActivity host = Robolectric.buildActivity(LicensesActivity.class).setup().get();
            NotificationActivity.start(host, NotificationActivity.REQUEST_SHOW_NOTIFICATIONS);
            // The inbox is built from that intent, as the host's launch would build it.
            Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
            NotificationActivity inbox = Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
            RecyclerView rows = inbox.findViewById(R.id.notifications_listView);
            // At least two rows are required, since the list may hold more than the two stored
            // here; meanwhile the unread count stays exactly 2 while the inbox is open.
            assertTrue(rows.getAdapter().getItemCount() >= 2);
            assertEquals(2, stored.getUnreadCount());
            assertEquals(View.GONE, inbox.findViewById(R.id.notifications_emptylist_layout).getVisibility());

            assertTrue(shadowOf(inbox).clickMenuItem(R.id.notification_clear_all));
            assertEquals(0, rows.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, inbox.findViewById(R.id.notifications_emptylist_layout).getVisibility());
            // Clearing empties the store as well, not only the adapter.
            assertEquals(0, stored.readAll(stored.select()).size());
        }
    }

    @Test
    public void backGoesHomeAndMarksAllRead() throws Exception {
        try (StubServer server = new StubServer()) {
            SignedIn.signIn(server);
            NotificationDataManager stored = Injector.getDependency(RuntimeEnvironment.getApplication(), NotificationDataManager.class);
            stored.create(new Notification("Low battery", "Charge Rex's collar", NotificationType.LOW_BATTERY));
            // Built with no intent, as when the inbox is opened directly.
            ActivityController<NotificationActivity> inbox = Robolectric.buildActivity(NotificationActivity.class).setup();
            inbox.get().onBackPressed();
            assertEquals(HomeActivity.class.getName(), shadowOf(inbox.get()).getNextStartedActivity().getComponent().getClassName());
            // Marking as read happens on leaving, so the count is checked only after the pause.
            inbox.pause();
            assertEquals(0, stored.getUnreadCount());
        }
    }
}
