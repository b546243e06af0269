/*
 * Robolectric test of the care screen for a user with no subscription. A single product priced in
 * micros is put on the stub server. The test starts CareActivity through its own start method and
 * checks that onboarding shows the formatted price. It then moves to the plans list and checks the
 * same price in the annual value and the terms text. A tap on subscribe must end in the
 * payment-error dialog, and the server must hold no subscription.
 */
package com.torsatia.android.findsterduo.activity.care;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.fragment.care.OnboardingFragment;
import com.torsatia.android.findsterduo.fragment.care.PlansFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** Without a subscription: onboarding and all plans at the care gateway's price, and subscribing answers unpaid with nothing created. */
@RunWith(RobolectricTestRunner.class)
public class CareActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
        // Micros are millionths of the currency unit: 9990000 / 1000000 = 9.99, which the screens
        // show after the code as EUR 9.99.
        session.server.put("products", StubServer.obj("sku", "care_production", "description", "Care monthly",
                "price_currency_code", "EUR", "price_amount_micros", 9990000));
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void unsubscribedSeesOnboardingThenPlansAndPurchaseStaysUnpaid() {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        CareActivity.start(home);
        // The intent captured from the plain host activity builds the screen, so the extras come
        // from CareActivity.start.
        CareActivity care = Robolectric.buildActivity(CareActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        SignedIn.idle();
        // With no subscription on the server, the first fragment in care_content must be
        // onboarding.
        assertTrue(care.getSupportFragmentManager().findFragmentById(R.id.care_content) instanceof OnboardingFragment);
        assertEquals("EUR 9.99", ((TextView) care.findViewById(R.id.care_onboarding_subscription)).getText().toString());

        care.findViewById(R.id.care_onboarding_see_all_plans).performClick();
        SignedIn.idle();
        assertTrue(care.getSupportFragmentManager().findFragmentById(R.id.care_content) instanceof PlansFragment);
        assertEquals("EUR 9.99", ((TextView) care.findViewById(R.id.care_plans_annual_monthly_value)).getText().toString());
        // Only the start of the terms text is checked, so it must begin with the charged price.
        assertTrue(((TextView) care.findViewById(R.id.care_plans_annual_terms)).getText().toString().startsWith("You will be charged EUR 9.99 via"));

        care.findViewById(R.id.care_plans_subscribe_button).performClick();
        SignedIn.idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The dialog text must match the payment-error string resource, so a change to that string
        // needs no change here.
        assertEquals(care.getString(R.string.network_payment_error_description), message.getText().toString());
        // The failed purchase must leave the server's subscriptions list empty.
        assertTrue(session.server.list("subscriptions").isEmpty());
    }
}
