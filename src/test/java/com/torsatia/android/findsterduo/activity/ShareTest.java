/*
 * Seeds the server with two users, Ann (signed in through SignedIn.signIn) and Bob, each owning
 * one pet, plus two shares: a pending invite of Max from Bob to Ann and an accepted share of Rex
 * from Ann to Bob. After a full sync it shows ShareFragment inside SignedIn.Home and waits for the
 * list to fill. Each test then works from that list: accepting the invite, sharing Rex with a new
 * address through ShareActivity, or opening SharedWithActivity for Rex to see and remove Bob.
 * Results are read back from the server's records, so every test depends on the rows and records
 * seeded here.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.fragment.main.ShareFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import stubserver.StubServer;

/** Share tab: accept an invite, share a pet by e-mail, and see whom a pet is shared with. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    private StubServer server;
    /**
     * Server records kept so the tests can compare ids and flags with what the app sends.
     */
    private JsonObject rex, invite;
    private SignedIn.Home home;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        // Only Ann is signed in on the device; Bob exists only on the server, as owner of Max and
        // as the target of Ann's share.
        JsonObject ann = SignedIn.signIn(server), bob = server.addUser("bob@example.com", "pw");
        bob.addProperty("first_name", "Bob");
        rex = SignedIn.pet(server, ann, "Rex");
        JsonObject max = SignedIn.pet(server, bob, "Max");
        // reviewed and accepted both false make this an open invite addressed to Ann's e-mail.
        invite = server.put("shares", StubServer.obj("findster_id", max.get("id"), "owner_id", bob.get("id"), "email", SignedIn.EMAIL, "reviewed", false, "accepted", false));
        // An already-accepted share of Rex, which the list shows as shared by Ann.
        server.put("shares", StubServer.obj("findster_id", rex.get("id"), "owner_id", ann.get("id"), "email", "bob@example.com", "reviewed", true, "accepted", true));
        // Pets and shares must be in the app before the fragment opens, since the fragment reads
        // what the sync stored.
        SignedIn.sync();
        home = SignedIn.Home.show(new ShareFragment());
        RecyclerView list = home.findViewById(R.id.share_list);
        // Four items is the count the later tests rely on when they read rows 1 and 3.
        SignedIn.await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 4);
        // Rows are only created once the RecyclerView is measured and laid out, so getChildAt
        // would return null without these two calls.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * Yields null unless the newest dialog is an AlertDialog, so a missing confirm dialog makes
     * the caller's getButton throw.
     */
    private static AlertDialog dialog() {
        return ShadowDialog.getLatestDialog() instanceof AlertDialog ? (AlertDialog) ShadowDialog.getLatestDialog() : null;
    }

    @Test
    public void acceptInvite() throws Exception {
        RecyclerView list = home.findViewById(R.id.share_list);
        // Row 1 is the invite card; its text is built from Bob's first name and Max's name.
        assertEquals("Bob wants to share Max with you.", ((TextView) list.getChildAt(1).findViewById(R.id.invite_card_message)).getText().toString());
        list.getChildAt(1).findViewById(R.id.invite_card_accept).performClick();
        // Passes only once the server's copy of the invite reads accepted; otherwise await gives
        // up after 250 polls with an AssertionError.
        SignedIn.await(() -> server.get("shares", invite.get("id")).get("accepted").getAsBoolean());
    }

    @Test
    public void sharePetByEmail() throws Exception {
        home.findViewById(R.id.new_share_button).performClick();
        // The button only queues the intent for ShareActivity, so the test builds that activity
        // from it.
        Intent intent = shadowOf(home).getNextStartedActivity();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        RecyclerView pets = share.findViewById(R.id.share_beacons_listView);
        pets.measure(0, 0);
        pets.layout(0, 0, 1000, 1000);
        // Picking the first pet row moves the flipper to its second page, the e-mail form.
        pets.getChildAt(0).performClick();
        assertEquals(1, ((ViewFlipper) share.findViewById(R.id.share_viewflipper)).getDisplayedChild());
        ((EditText) share.findViewById(R.id.share_beacon_email)).setText("carl@example.com");
        share.findViewById(R.id.share_beacon_send_invite).performClick();
        // The invite is sent only after the confirm dialog's positive button.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Waits for a share record addressed to the new e-mail.
        SignedIn.await(() -> server.list("shares").stream().anyMatch(s -> "carl@example.com".equals(s.get("email").getAsString())));
        // Index 2 is read as the record added after the two seeded in setUp, and it must point at
        // Rex, Ann's only pet.
        assertEquals(rex.get("id"), server.list("shares").get(2).get("findster_id"));
    }

    @Test
    public void sharedByMeOpensItsPeople() throws Exception {
        RecyclerView list = home.findViewById(R.id.share_list);
        // Row 3 is the card for Rex, the pet Ann shares.
        list.getChildAt(3).findViewById(R.id.share_shared_row_cardview).performClick();
        Intent intent = shadowOf(home).getNextStartedActivity();
        // The default of -1 makes a missing extra fail, since no seeded id is negative.
        assertEquals(rex.get("id").getAsLong(), intent.getLongExtra("extra_remote_beacon", -1));
        SharedWithActivity people = Robolectric.buildActivity(SharedWithActivity.class, intent).setup().get();
        // The title is set only after Rex is loaded, so the test polls for it.
        SignedIn.await(() -> "Rex".contentEquals(((TextView) people.findViewById(R.id.share_with_title)).getText()));
        RecyclerView shares = people.findViewById(R.id.share_with_list);
        shares.measure(0, 0);
        shares.layout(0, 0, 1000, 1000);
        // Rex is shared with one person, Bob, so exactly one row is expected.
        assertEquals(1, shares.getChildCount());
        View bob = shares.getChildAt(0);
        assertEquals("Bob", ((TextView) bob.findViewById(R.id.share_shared_row_title)).getText().toString().trim());
        // "Accepted" follows from the seeded share's accepted flag.
        assertEquals("Accepted", ((TextView) bob.findViewById(R.id.share_shared_row_description)).getText().toString());

        bob.findViewById(R.id.share_shared_row_remove).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Removal needs the confirm dialog; the adapter empties once the removal has gone through.
        SignedIn.await(() -> shares.getAdapter().getItemCount() == 0);
        // Of the two seeded shares only the invite of Max should remain on the server.
        assertEquals(1, server.list("shares").size());
    }
}
