package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Account screen, its about page, and the walkthrough and licences screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        SignedIn.signIn(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    private Intent fromAbout(int row) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertEquals("Ann Lee", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        assertEquals(SignedIn.EMAIL, ((TextView) account.findViewById(R.id.account_description)).getText().toString());
        ((ViewPager) account.findViewById(R.id.account_viewpager)).setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        account.findViewById(row).performClick();
        return shadowOf(account).getNextStartedActivity();
    }

    @Test
    public void aboutOpensLicenses() {
        Intent intent = fromAbout(R.id.account_about_licenses);
        assertEquals(LicensesActivity.class.getName(), intent.getComponent().getClassName());
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class, intent).setup().get();
        assertEquals("Licenses", ((TextView) licenses.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void walkthroughDoneOnLastPageStopsIntro() {
        Intent intent = fromAbout(R.id.account_about_replay_walktrough);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_viewpager);
        for (int i = 0; i < 4; i++) intro.findViewById(R.id.intro_next).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(android.view.View.VISIBLE, intro.findViewById(R.id.intro_done).getVisibility());
        intro.findViewById(R.id.intro_done).performClick();
        assertEquals(false, new Preferences().needShowIntro());
        assertEquals(true, intro.isFinishing());
    }
}
