/*
 * Drives the account screen under Robolectric against a local stub server that each test is signed
 * into before it runs. Most tests go through fromPage, which builds the screen, checks its header,
 * moves its view pager to a page and clicks a row, then hand the started intent to the next
 * screen; edit narrows that to the editing screen. Results are checked on the server's stored
 * records, on the account manager or preferences read back afterwards, or on the latest dialog the
 * shadow recorded. SignedIn.await polls where the outcome appears only later.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.textfield.TextInputLayout;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.Start;
import com.torsatia.android.findsterduo.manager.AccountManager;
import com.torsatia.android.findsterduo.utils.Preferences;
import com.yalantis.ucrop.UCropActivity;

import java.io.File;
import java.nio.file.Files;

import org.droidparts.Injector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Account screen: header, changing the photo, editing name and password and keeping power saving from its preferences page, and the walkthrough and licences screens of its about page. */
@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {

    /**
     * A new server is made in setUp and closed in tearDown, so each test starts from its own
     * server's records.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Sign-in happens before any activity is built, so the header checks in fromPage find the
        // signed-in user's name and SignedIn.EMAIL.
        SignedIn.signIn(server);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * page is the pager index: the tests use 1 for the preferences rows and 2 for the about rows.
     * Returns the intent the click started, or null if it started none; powerSavingSwitchIsKept
     * calls it only for the click's side effect.
     */
    private Intent fromPage(int page, int row) {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // The header is checked on every call, so each test that uses fromPage also covers the
        // header.
        assertEquals("Ann Lee", ((TextView) account.findViewById(R.id.account_name)).getText().toString());
        assertEquals(SignedIn.EMAIL, ((TextView) account.findViewById(R.id.account_description)).getText().toString());
        ((ViewPager) account.findViewById(R.id.account_viewpager)).setCurrentItem(page);
        // Runs the tasks posted by setCurrentItem so the chosen page is in place before its row is
        // looked up and clicked.
        ShadowLooper.idleMainLooper();
        account.findViewById(row).performClick();
        // Takes the intent off the shadow's queue of started activities, so a second call would
        // not return it again.
        return shadowOf(account).getNextStartedActivity();
    }

    @Test
    public void aboutOpensLicenses() {
        Intent intent = fromPage(2, R.id.account_about_licenses);
        assertEquals(LicensesActivity.class.getName(), intent.getComponent().getClassName());
        LicensesActivity licenses = Robolectric.buildActivity(LicensesActivity.class, intent).setup().get();
        assertEquals("Licenses", ((TextView) licenses.findViewById(R.id.toolbar_title)).getText().toString());
    }

    @Test
    public void walkthroughDoneOnLastPageStopsIntro() {
        Intent intent = fromPage(2, R.id.account_about_replay_walktrough);
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class, intent).setup().get();
        ViewPager pager = intro.findViewById(R.id.intro_viewpager);
        // Four clicks on next from index 0 end on index 4, the page where the done button is
        // expected to be visible.
        for (int i = 0; i < 4; i++) intro.findViewById(R.id.intro_next).performClick();
        assertEquals(4, pager.getCurrentItem());
        assertEquals(android.view.View.VISIBLE, intro.findViewById(R.id.intro_done).getVisibility());
        intro.findViewById(R.id.intro_done).performClick();
        // Read through a new Preferences instance, so the flag must have been persisted, not just
        // held by the screen.
        assertEquals(false, new Preferences().needShowIntro());
        assertEquals(true, intro.isFinishing());
    }

    @Test
    public void avatarPhotoChangesOnServer() throws Exception {
        AccountActivity account = Robolectric.buildActivity(AccountActivity.class).setup().get();
        Start.pickPhoto(account, R.id.account_image);
        // The photo pick is expected to start a crop screen for a result, which is read back here.
        IntentForResult crop = shadowOf(account).getNextStartedActivityForResult();
        UCropActivity cropper = Robolectric.buildActivity(UCropActivity.class, crop.intent).setup().get();
        // The crop screen's own result code and data are handed back to the account screen as if
        // it had returned them.
        shadowOf(account).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
        // The upload completes later, so this polls until the server holds a file under the first
        // profile's key.
        SignedIn.await(() -> server.file("profiles/1") != null);
        File photo = new File(Injector.getDependency(account, AccountManager.class).getPhotoPath());
        // The uploaded bytes must equal the file at the account manager's local photo path.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), server.file("profiles/1"));
    }

    @Test
    public void powerSavingSwitchIsKept() {
        fromPage(1, R.id.account_power_saving_switch);
        // Turning power saving on is expected to switch the stored map environment to CITY.
        assertEquals(Preferences.Environment.CITY, new Preferences().getMapEnvironment());
        // A second account screen must show the switch checked, so its state comes from stored
        // preferences, not the first screen.
        AccountActivity again = Robolectric.buildActivity(AccountActivity.class).setup().get();
        assertTrue(((SwitchCompat) again.findViewById(R.id.account_power_saving_switch)).isChecked());
    }

    /**
     * Returns null while there is no dialog or the latest is not an AlertDialog, which lets await
     * poll it as a condition.
     */
    private static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    /**
     * Both the profile row and the password row on page 1 are expected to open
     * EditAccountActivity.
     */
    private EditAccountActivity edit(int row) {
        Intent intent = fromPage(1, row);
        assertEquals(EditAccountActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(EditAccountActivity.class, intent).setup().get();
    }

    @Test
    public void editNameSavesOnServerAndAccount() throws Exception {
        EditAccountActivity edit = edit(R.id.account_edit_profile);
        EditText first = edit.findViewById(R.id.edit_account_first_name);
        assertEquals("Ann", first.getText().toString());
        // The surrounding spaces check trimming: " Anna " must reach the server as "Anna".
        first.setText(" Anna ");
        edit.findViewById(R.id.edit_account_save).performClick();
        // The dialog shows only after saving has finished, so its appearance marks the point where
        // server and account can be read.
        SignedIn.await(() -> dialog() != null);
        assertEquals("Anna", server.get("users", 1).get("first_name").getAsString());
        // The account's name joins the new first name with the unchanged last name.
        assertEquals("Anna Lee", Injector.getDependency(edit, AccountManager.class).getName());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the button click before checking that the screen is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(edit.isFinishing());
    }

    @Test
    public void changePasswordShowsServerErrorThenSaves() throws Exception {
        // The first save uses a wrong old password so the server's refusal can be seen before the
        // good attempt.
        EditAccountActivity edit = edit(R.id.account_change_password);
        ((EditText) edit.findViewById(R.id.edit_account_old_password)).setText("wrong");
        ((EditText) edit.findViewById(R.id.edit_account_new_password)).setText("better");
        ((EditText) edit.findViewById(R.id.edit_account_new_password_confirmation)).setText("better");
        edit.findViewById(R.id.edit_account_save).performClick();
        SignedIn.await(() -> dialog() != null);
        assertEquals("Wrong password.", ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        // Clears the recorded dialog so the next await waits for a new dialog instead of returning
        // at once on the error dialog.
        ShadowDialog.reset();
        ((EditText) edit.findViewById(R.id.edit_account_old_password)).setText(SignedIn.PASSWORD);
        edit.findViewById(R.id.edit_account_save).performClick();
        SignedIn.await(() -> dialog() != null);
        // The stub server keeps the password as sent, so the new value can be compared directly.
        assertEquals("better", server.get("users", 1).get("password").getAsString());
    }

    @Test
    public void mismatchedConfirmationIsRefusedBeforeSending() throws Exception {
        EditAccountActivity edit = edit(R.id.account_change_password);
        ((EditText) edit.findViewById(R.id.edit_account_old_password)).setText(SignedIn.PASSWORD);
        ((EditText) edit.findViewById(R.id.edit_account_new_password)).setText("better");
        ((EditText) edit.findViewById(R.id.edit_account_new_password_confirmation)).setText("bettor");
        edit.findViewById(R.id.edit_account_save).performClick();
        // "bettor" differs from "better", so the error is set on the confirmation field's layout.
        assertEquals("Password not equal", ((TextInputLayout) edit.findViewById(R.id.edit_account_new_password_confirmation_layout)).getError().toString());
        // Checked right after the click with no waiting, and no dialog exists, so the mismatch is
        // refused before any request.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }
}
