/*
 * Drives the fences tab of HomeActivity end to end against the stub server that SignedIn starts
 * before each test and closes after it. A fence is first stored on the server to get a remote id.
 * It is then saved locally under that id through FenceDataManager, so deleting it later leaves a
 * server record to check. The test works one list row in order: its switch, its card, its delete
 * button, and then the empty-list button. After each step it checks the local store, the next
 * started activity or the server.
 */
package com.torsatia.android.findsterduo.fragment.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.activity.FencePreviewActivity;
import com.torsatia.android.findsterduo.activity.HomeActivity;
import com.torsatia.android.findsterduo.activity.NewFenceActivity;
import com.torsatia.android.findsterduo.adapters.DrawerAdapter;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.manager.FenceDataManager;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.List;

import org.droidparts.Injector;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FenceFragmentTest {
    /**
     * Signed-in session with its stub server, made fresh before each test; its server is closed
     * after.
     */
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /** A synced fence: listed, switched off, previewed, then swiped away and deleted on the server. */
    @Test
    public void listSwitchPreviewAndDelete() throws Exception {
        JsonObject stored = new JsonObject();
        stored.addProperty("user_id", session.userId);
        // The server assigns the id and it is read back, so the local fence and the server record
        // share it; the final await looks up this same id.
        long remoteId = session.server.put("fences", stored).get("id").getAsLong();
        Fence fence = new Fence();
        fence.mRemoteID = remoteId;
        fence.setName("Park");
        fence.setType(Fence.Type.SAFE_ZONE);
        fence.setColor(0xff2196f3);
        // Starts enabled, so one click on the row switch leaves no enabled fences at all.
        fence.setEnable(true);
        fence.addAll(List.of(new LL(41.150, -8.610), new LL(41.152, -8.610), new LL(41.151, -8.607)));
        FenceDataManager fences = Injector.getDependency(RuntimeEnvironment.getApplication(), FenceDataManager.class);
        fences.create(fence);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.onDrawerOptionSelected(DrawerAdapter.FENCES_TAB);
        // Lets the tab change and list binding finish first; findViewHolderForAdapterPosition
        // returns null for a position that is not laid out yet.
        ShadowLooper.idleMainLooper();
        RecyclerView list = home.findViewById(R.id.fences_listView);
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Park", ((TextView) row.findViewById(R.id.fence_row_name)).getText().toString());

        // The switch turns the fence off in the local store, not just on screen, as
        // getEnabledFences shows.
        row.findViewById(R.id.fence_row_switch).performClick();
        assertTrue(fences.getEnabledFences().isEmpty());

        row.findViewById(R.id.fence_cardview).performClick();
        assertEquals(FencePreviewActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        row.findViewById(R.id.fence_row_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work queued by the confirmed dialog so the list empties and the empty layout
        // shows; the server deletion is waited for separately with await.
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, home.findViewById(R.id.fences_emptylist_layout).getVisibility());
        SignedIn.await(() -> session.server.get("fences", remoteId) == null);

        home.findViewById(R.id.new_fence_button_emptylist).performClick();
        assertEquals(NewFenceActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }
}
