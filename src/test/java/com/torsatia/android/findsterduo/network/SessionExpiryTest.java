/*
 * Checks that deleting the signed-in user on the server ends the session on the next sync.
 * runAccountSync must send "trigger.event.session_expired" on the EventBus, clear the connected
 * account, and remove the Android system account of the app's type.
 */
package com.torsatia.android.findsterduo.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.manager.AccountManager;

import java.util.ArrayList;
import java.util.List;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;
import org.droidparts.bus.EventReceiver;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SessionExpiryTest {

    private SignedIn account;

    @Before
    public void signIn() throws Exception {
        account = new SignedIn();
    }

    @After
    public void close() {
        account.close();
    }

    @Test
    public void unauthorizedAnswerEndsSession() throws Exception {
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(Injector.getApplicationContext());
        // Precondition: SignedIn created exactly one system account of this type.
        assertEquals(1, accounts.getAccountsByType(account.accountType).length);
        List<String> events = new ArrayList<>();
        // Records only event names, in order.
        EventReceiver<Object> screen = (name, data) -> events.add(name);
        EventBus.registerReceiver(screen, "trigger.event.session_expired");
        // Removing the user is what makes the server reject the sync.
        account.server.remove("users", account.userId);

        SignedIn.runAccountSync();
        // Lets anything posted to the main looper run before the receiver is removed.
        shadowOf(Looper.getMainLooper()).idle();
        EventBus.unregisterReceiver(screen);

        assertEquals(List.of("trigger.event.session_expired"), events);
        assertNull(Injector.getDependency(Injector.getApplicationContext(), AccountManager.class).getConnectedAccount());
        assertEquals(0, accounts.getAccountsByType(account.accountType).length);
    }
}
