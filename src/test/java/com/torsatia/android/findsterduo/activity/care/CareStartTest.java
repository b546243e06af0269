/*
 * Robolectric tests that start the app through the Start helper, for a user whose subscription on
 * the stub server is active and who has never opened care. Each test signs in through launch,
 * sign-in and intro, in that order, and waits for HomeActivity. The tests check the single care
 * introduction dialog, the care row in the drawer, and the care-profile block in a device's
 * dialog. They also check that a hub added locally and followed by an account sync brings up the
 * activated popup whose button opens care. The last test checks that a tapped chat notification
 * ends on the chat.
 */
package com.torsatia.android.findsterduo.activity.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.torsatia.android.findsterduo.HostAccountManager;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.Start;
import com.torsatia.android.findsterduo.activity.AccountActivity;
import com.torsatia.android.findsterduo.activity.CustomActivity;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Hub;
import com.torsatia.android.findsterduo.fragment.care.ChatFragment;
import com.torsatia.android.findsterduo.fragment.dialog.CustomDialogFragment;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.manager.HubDataManager;
import com.torsatia.android.findsterduo.push.FirebaseMsgService;

import java.util.Map;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubserver.StubServer;

/** A care subscriber who never opened care, from the app's start: what care shows, the activated popup, the chat notification. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class CareStartTest {

    /**
     * Drives the app from launch and holds the stub server and the signed-in user used by every
     * test.
     */
    private Start start;

    @Before
    public void setUp() throws Exception {
        start = new Start();
        // An active subscription keyed by the user's id.
        start.server.put("subscriptions", start.user.get("id"), StubServer.obj("ID", 1, "product_id", 7, "status", "active"));
    }

    @After
    public void tearDown() {
        start.server.close();
    }

    /**
     * Launch, sign-in and intro run in this order, each on the screen the one before leaves open.
     */
    private HomeActivity signedIn() {
        start.launch();
        start.signIn(Start.EMAIL, Start.PASSWORD);
        start.intro();
        return start.until(HomeActivity.class);
    }

    /**
     * Counts the CustomDialogFragment instances that home's fragment manager holds at the moment
     * of the call.
     */
    private static long introductions(HomeActivity home) {
        return home.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof CustomDialogFragment).count();
    }

    @Test
    public void subscriberSeesCareRowIntroductionAndCareProfileRow() {
        HomeActivity home = signedIn();
        // Waits until the first introduction dialog shows, lets the app settle, then expects
        // exactly one, so a dialog shown twice fails the test.
        start.until(a -> introductions(home) > 0);
        start.until(HomeActivity.class);
        assertEquals(1, introductions(home));
        ((DrawerLayout) home.findViewById(R.id.home_drawer_layout)).openDrawer(GravityCompat.START);
        RecyclerView drawer = home.findViewById(R.id.home_drawer_list);
        // findViewWithTag sees only rows the list has attached, so the list is scrolled to its
        // last item before the care row is looked up, and back to the top afterwards.
        drawer.scrollToPosition(drawer.getAdapter().getItemCount() - 1);
        start.until(HomeActivity.class);
        assertNotNull(drawer.findViewWithTag(DrawerAdapter.CARE_TAB));
        drawer.scrollToPosition(0);

        start.drawer(DrawerAdapter.ACCOUNT_TAB);
        RecyclerView devices = start.until(AccountActivity.class).findViewById(R.id.account_findsters_list);
        // Scrolled so that the row titled Biscuit is attached; the loop taps only the row whose
        // title matches.
        devices.scrollToPosition(1);
        start.until(AccountActivity.class);
        for (int i = 0; i < devices.getChildCount(); i++) {
            View row = devices.getChildAt(i);
            if ("Biscuit".equals(((TextView) row.findViewById(R.id.account_device_row_title)).getText().toString())) row.performClick();
        }
        start.until(AccountActivity.class);
        // The first DialogFragment on the account screen after the tap; for a subscriber its
        // care-profile edit block must be visible.
        DialogFragment info = (DialogFragment) ((AccountActivity) start.top()).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof DialogFragment).findFirst().orElseThrow();
        assertEquals(View.VISIBLE, info.requireView().findViewById(R.id.beacon_care_profile_edit_linearlayout).getVisibility());
    }

    @Test
    public void hubWithCareShowsActivatedPopupWhoseButtonOpensCare() throws Exception {
        signedIn();
        Hub hub = new Hub();
        hub.setKey("k2");
        hub.setAddress("C0:FF:EE:00:00:20");
        hub.setFwVersion("2.1.0-57");
        hub.setModel(4);
        // The hub is created through the app's own HubDataManager, and runAccountSync then runs a
        // sync, after which the activated popup must appear and name Biscuit.
        Injector.getDependency(RuntimeEnvironment.getApplication(), HubDataManager.class).createHub(hub);
        SignedIn.runAccountSync();

        Activity popup = start.until(CustomActivity.class);
        assertTrue(((TextView) popup.findViewById(R.id.care_subscription_activate_subtitle)).getText().toString().contains("Biscuit"));
        popup.findViewById(R.id.care_subscription_activated_button).performClick();
        start.until(CareActivity.class);
    }

    @Test
    public void chatNotificationTapEndsOnTheChat() {
        // The message arrives before sign-in, so the notification is built while no user is signed
        // in.
        Robolectric.setupService(FirebaseMsgService.class).onMessageReceived(new RemoteMessage(Map.of("sdk", "intercom", "body", "How is Biscuit today?"), null));
        // The saved intent behind the first posted notification's PendingIntent is what a tap
        // would send.
        Intent tapped = shadowOf(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class))
                .getAllNotifications().get(0).contentIntent).getSavedIntent();
        HomeActivity home = signedIn();
        // The conversation id is set after sign-in and before the tap, so the chat has a
        // conversation to open.
        Injector.getDependency(home, AccountManager.class).setCareConversationId("conv-1");

        start.tap(tapped);
        start.until(a -> a instanceof CareActivity care && care.getSupportFragmentManager().findFragmentById(R.id.care_content) instanceof ChatFragment);
        // Each of 20 further waits accepts any activity and must still return a CareActivity, so
        // no later screen replaces the chat.
        for (int i = 0; i < 20; i++) assertTrue(start.until(a -> true) instanceof CareActivity);
    }
}
