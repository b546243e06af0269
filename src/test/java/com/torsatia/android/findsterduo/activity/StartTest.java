/*
 * Runs the app as the launcher starts it, through the Start helper: each test launches, waits with
 * until for a top activity or screen text, and acts on the views it finds. Start's server and user
 * are shared by the helper's calls, and a fresh Start is made for every test and its server closed
 * afterwards. Account lookups go through the HostAccountManager shadow. storedAccount puts a
 * signed-in account in the platform account manager before launch, so the app skips sign-in and
 * reaches home directly.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import com.torsatia.android.findsterduo.HostAccountManager;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.Start;
import com.torsatia.android.findsterduo.activity.auth.SignInActivity;
import com.torsatia.android.findsterduo.activity.auth.SignUpActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.dialog.ChangeStatusDialog;
import com.torsatia.android.findsterduo.fragment.dialog.GpsOffDialog;
import com.torsatia.android.findsterduo.fragment.dialog.NoInternetDialog;
import com.torsatia.android.findsterduo.fragment.dialog.TermsDialog;
import com.torsatia.android.findsterduo.fragment.main.FenceFragment;
import com.torsatia.android.findsterduo.fragment.main.HomeBaseFragment;
import com.torsatia.android.findsterduo.utils.Preferences;

import org.droidparts.bus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app started as Android starts it, from the launcher's entry, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostAccountManager.class)
public class StartTest {

    private Start start;

    @Before
    public void setUp() throws Exception {
        start = new Start();
    }

    @After
    public void tearDown() {
        start.server.close();
    }

    /**
     * Text form of the current top activity, used for the contains checks.
     */
    private String screen() {
        return Start.describe(start.top());
    }

    @Test
    public void firstStartEndsOnSignIn() {
        start.launch();
        // A first start with no stored account must end on the sign-in screen showing "Log in".
        start.until(a -> a instanceof SignInActivity && screen().contains("Log in"));
    }

    @Test
    public void signInOpensHomeWithThePets() {
        start.launch();
        start.signIn(Start.EMAIL, Start.PASSWORD);
        // The intro and permission steps follow sign-in and must be passed before home appears.
        start.intro();
        start.permissions();
        // Biscuit is expected among the pets home shows for this account.
        start.until(a -> a instanceof HomeActivity && screen().contains("Biscuit"));
    }

    @Test
    public void wrongPasswordShowsTheErrorAndStays() {
        start.launch();
        start.signIn(Start.EMAIL, "wrong-password");
        // The server's error message must reach the screen.
        start.until(a -> screen().contains("Unable to log in with provided credentials."));
        // After the error the sign-in screen stays on top.
        assertTrue(start.top() instanceof SignInActivity);
    }

    /** Sign-up with a photo picked from the gallery and cropped: the account is created on the server with the photo. */
    @Test
    public void signUpWithAPhotoUploadsIt() {
        start.launch();
        start.until(SignInActivity.class).findViewById(R.id.sign_in_create_account_segue).performClick();
        Activity a = start.until(SignUpActivity.class);
        // Picks and crops a photo for the sign-up image view.
        Start.pickPhoto(a, R.id.sign_up_image);
        // The placeholder's background being cleared is taken as the sign that the photo was
        // applied.
        start.until(x -> a.findViewById(R.id.sign_up_placeholder).getBackground() == null);
        ((TextView) a.findViewById(R.id.sign_up_first_name)).setText("Sam");
        ((TextView) a.findViewById(R.id.sign_up_last_name)).setText("Lee");
        ((TextView) a.findViewById(R.id.sign_up_email)).setText("sam@example.com");
        ((TextView) a.findViewById(R.id.sign_up_password)).setText("sam-secret");
        a.findViewById(R.id.sign_up_create).performClick();
        // describe is applied to whichever activity is checked, so the message may appear on any
        // screen.
        start.until(x -> Start.describe(x).contains("Account created."));
        // findFirst().get() throws if no user with this e-mail was created.
        long id = start.server.list("users").stream().filter(u -> u.get("email").getAsString().equals("sam@example.com"))
                .findFirst().get().get("id").getAsLong();
        // The upload is read back from the server's file store under the new user's id.
        byte[] photo = start.server.file("profiles/" + id);
        Bitmap cropped = BitmapFactory.decodeByteArray(photo, 0, photo.length);
        // The photo must arrive cropped to 60 by 60 pixels.
        assertEquals(List.of(60, 60), List.of(cropped.getWidth(), cropped.getHeight()));
    }

    @Test
    public void forgotPasswordSendsTheReset() {
        start.launch();
        Activity a = start.until(SignInActivity.class);
        a.findViewById(R.id.sign_in_log_in_segue).performClick();
        // The forgot-password button switches the same form to reset mode, so the login button
        // below sends the reset request.
        a.findViewById(R.id.sign_in_forgot_password_button).performClick();
        ((TextView) a.findViewById(R.id.sign_in_email_edittext)).setText(Start.EMAIL);
        a.findViewById(R.id.sign_in_login_button).performClick();
        start.until(x -> screen().contains("Check your mailbox"));
        // The first reset record must carry the e-mail that was typed.
        assertEquals(Start.EMAIL, start.server.list("password_resets").get(0).get("email").getAsString());
    }

    @Test
    public void drawerSwitchesTabs() throws Exception {
        // Reuses the stored-account flow to reach home.
        storedAccountOpensHomeDirectly();
        start.drawer(DrawerAdapter.FENCES_TAB);
        assertTrue(start.fragment() instanceof FenceFragment);
        start.drawer(DrawerAdapter.DEVICES_TAB);
        assertTrue(start.fragment() instanceof HomeBaseFragment);
    }

    @Test
    public void homeDialogsShow() {
        storedAccountOpensHomeDirectly();
        HomeActivity home = (HomeActivity) start.top();
        Beacon pet = new Beacon();
        pet.mName = "Biscuit";
        // The only dialog in the list below not opened directly is ChangeStatusDialog, so this
        // sticky event is what is expected to bring it up.
        EventBus.postEventSticky("trigger.event.notification.findster.walk_stopped_turned_off", pet);
        new GpsOffDialog().show(home.getSupportFragmentManager(), pet, (beacon, accept) -> { });
        // TermsDialog and NoInternetDialog use the platform fragment manager, GpsOffDialog the
        // support one, so both managers are searched below.
        new TermsDialog().show(home.getFragmentManager(), accepted -> { });
        new NoInternetDialog().show(home.getFragmentManager());
        // Waits until home is on top again before the fragments are collected.
        start.until(HomeActivity.class);
        List<Object> shown = new ArrayList<>(home.getSupportFragmentManager().getFragments());
        shown.addAll(home.getFragmentManager().getFragments());
        for (Class<?> dialog : List.of(ChangeStatusDialog.class, GpsOffDialog.class, TermsDialog.class, NoInternetDialog.class)) {
            // The class's simple name is the failure message, naming which dialog was missing.
            assertTrue(dialog.getSimpleName(), shown.stream().anyMatch(dialog::isInstance));
        }
    }

    @Test
    public void storedAccountOpensHomeDirectly() {
        storedAccount();
        start.launch();
        start.until(HomeActivity.class);
    }

    /** The phone turns while the splash screen gets the token: the new splash screen still opens home and closes. */
    @Test
    public void splashTurnedMidwayStillOpensHomeAndCloses() {
        storedAccount();
        start.launch();
        // rotate returns the splash activity whose finishing is checked after home opens.
        Activity splash = start.rotate();
        start.until(HomeActivity.class);
        assertTrue(splash.isFinishing());
    }

    private void storedAccount() {
        Account account = new Account(Start.EMAIL, RuntimeEnvironment.getApplication().getString(R.string.account_type));
        android.accounts.AccountManager accounts = android.accounts.AccountManager.get(RuntimeEnvironment.getApplication());
        accounts.addAccountExplicitly(account, null, null);
        // The token comes from the server for the seeded user's id, so the app can use it without
        // signing in again.
        accounts.setAuthToken(account, "com.torsatia.android.findsterduo.auth.full_access", start.server.accessToken(start.user.get("id").getAsLong()));
        // Turning the intro off sends launch straight on toward home.
        new Preferences().setShowIntro(false);
    }
}
