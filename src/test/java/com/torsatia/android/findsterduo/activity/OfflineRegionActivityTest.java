/*
 * Tests OfflineRegionActivity in two roles: started plainly it lists saved offline regions, and
 * started with OFFLINE_MAP, or from the list's new item, it shows a map with a download button.
 * The first test names a region through the OFFLINE_REGION_NAME dialog, confirms the download,
 * returns to the list through a pause and resume, and deletes the region. The second removes the
 * network and expects an error dialog with no name prompt.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.rey.material.widget.EditText;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OfflineRegionActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /** Empty list, "new" opens the map screen, a named region downloads, the list shows and deletes it. */
    @Test
    public void downloadListAndDeleteRegion() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineRegionActivity.start(app);
        // The list screen keeps its controller so it can later be cycled through pause and resume.
        ActivityController<OfflineRegionActivity> listScreen = Robolectric.buildActivity(OfflineRegionActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        ShadowLooper.idleMainLooper();
        // No regions exist yet, so the empty layout shows.
        assertEquals(View.VISIBLE, listScreen.get().findViewById(R.id.offline_region_list_emptylist_layout).getVisibility());

        // Passing a RoboMenuItem to onOptionsItemSelected skips menu inflation; the screen answers
        // by starting another OfflineRegionActivity, which is built next as the map screen.
        listScreen.get().onOptionsItemSelected(new RoboMenuItem(R.id.offline_region_new));
        Intent mapIntent = shadowOf(listScreen.get()).getNextStartedActivity();
        OfflineRegionActivity mapScreen = Robolectric.buildActivity(OfflineRegionActivity.class, mapIntent).setup().get();
        // Gives the map screen a position before the download.
        SignedIn.located(41.15, -8.61);
        ShadowLooper.idleMainLooper();
        mapScreen.findViewById(R.id.offline_region_map_download_button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment mapFragment = mapScreen.getSupportFragmentManager().findFragmentById(R.id.offline_region_content_view);
        // The name dialog belongs to the map fragment's child manager, not the activity's, so it
        // is looked up there, and it reuses the fence-name layout ids.
        DialogFragment dialog = (DialogFragment) mapFragment.getChildFragmentManager().findFragmentByTag("OFFLINE_REGION_NAME");
        ((EditText) dialog.requireView().findViewById(R.id.new_fence_name)).setText("Riverside");
        dialog.requireView().findViewById(R.id.new_fence_confirmation).performClick();
        // Naming leads to an AlertDialog, and its positive button confirms the download and
        // finishes the map screen.
        SignedIn.await(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(mapScreen.isFinishing());

        // The new row is read right after this cycle, so the list must reload while it stops and
        // resumes.
        listScreen.pause().stop().start().resume();
        ShadowLooper.idleMainLooper();
        RecyclerView list = listScreen.get().findViewById(R.id.offline_region_list_view);
        // findViewHolderForAdapterPosition gives a holder only for a laid-out position, and row 0
        // is the region just saved.
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Riverside", ((TextView) row.findViewById(R.id.offline_region_row_name)).getText().toString());
        // Deleting the only region brings back the empty layout.
        row.findViewById(R.id.offline_region_row_delete).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, listScreen.get().findViewById(R.id.offline_region_list_emptylist_layout).getVisibility());
    }

    /** Offline, the download is refused with a message before any name is asked. */
    @Test
    public void offlineDownloadIsRefused() throws Exception {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        OfflineRegionActivity.start(app, OfflineRegionActivity.OFFLINE_MAP);
        OfflineRegionActivity mapScreen = Robolectric.buildActivity(OfflineRegionActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The network is cleared after setup and just before the click, so the check happens at
        // download time.
        shadowOf((ConnectivityManager) mapScreen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        mapScreen.findViewById(R.id.offline_region_map_download_button).performClick();
        ShadowLooper.idleMainLooper();
        Fragment mapFragment = mapScreen.getSupportFragmentManager().findFragmentById(R.id.offline_region_content_view);
        // No name fragment exists, because the refusal comes before any name is asked.
        assertNull(mapFragment.getChildFragmentManager().findFragmentByTag("OFFLINE_REGION_NAME"));
        // The latest dialog's message view holds the no-connection text.
        assertEquals(mapScreen.getString(R.string.no_internet_connection),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
