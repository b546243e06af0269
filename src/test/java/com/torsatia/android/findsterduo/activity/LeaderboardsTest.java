/*
 * Checks the leaderboards tab against a StubServer that holds the same two-row board for each of
 * four periods. The pager must show four pages, and the top row of the first page must change when
 * the next arrow is clicked. The rows are built so that distance order and paws order disagree,
 * which makes the sort switch visible through a single name.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.fragment.main.LeaderboardsBaseFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** Leaderboards tab: four period pages from the server; arrows switch distance and paws. */
@RunWith(RobolectricTestRunner.class)
public class LeaderboardsTest {

    /**
     * Builds one board row whose values derive from its ranks, so a lower rank gives a larger
     * value: distance rank 1 gives 1000 and rank 2 gives 500, while paws rank 1 gives 9000 and
     * rank 2 gives 4500. The uid is the lowercased name.
     */
    private static JsonObject row(String name, int distanceRank, int pawsRank) {
        return StubServer.obj("name", name, "uid", name.toLowerCase(), "distance", 1000 / distanceRank, "distance_rank", distanceRank,
                "paws", 9000 / pawsRank, "paws_rank", pawsRank, "pet_type", 1);
    }

    @Test
    public void pagesAndSortFromServer() throws Exception {
        try (StubServer server = new StubServer()) {
            JsonObject ann = SignedIn.signIn(server);
            JsonObject board = StubServer.obj("leaderboards_visible", true);
            // Every period gets the same list, with Max first in paws and Bella first in distance,
            // plus an empty user array.
            for (String period : new String[]{"day", "week", "month", "total"}) {
                JsonArray all = new JsonArray();
                all.add(row("Max", 2, 1));
                all.add(row("Bella", 1, 2));
                board.add(period, StubServer.obj("all", all, "user", new JsonArray()));
            }
            server.put("leaderboards", ann.get("id"), board);
            SignedIn.Home home = SignedIn.Home.show(new LeaderboardsBaseFragment());
            ViewPager pager = home.findViewById(R.id.base_leaderboard_viewpager);
            SignedIn.await(() -> pager.getAdapter() != null);
            assertEquals(4, pager.getAdapter().getCount());
            RecyclerView today = pager.getChildAt(0).findViewById(R.id.leaderboard_fragment_recyclerview);
            // RecyclerView creates its rows only during layout, so the list is measured and laid
            // out by hand before getChildAt(0) is read; the 1000 by 3000 box leaves room for both
            // rows.
            today.measure(0, 0);
            today.layout(0, 0, 1000, 3000);
            // Bella has distance rank 1, so her being on top shows the first sort is by distance.
            assertEquals("Bella", ((TextView) today.getChildAt(0).findViewById(R.id.leaderboard_row_name)).getText().toString());

            // After the click the next arrow must be gone and Max, paws rank 1, must be on top, so
            // the list has switched to paws; the layout pass is repeated to rebind the rows.
            home.findViewById(R.id.base_leaderboard_next_button).performClick();
            assertEquals(View.GONE, home.findViewById(R.id.base_leaderboard_next_button).getVisibility());
            today.measure(0, 0);
            today.layout(0, 0, 1000, 3000);
            assertEquals("Max", ((TextView) today.getChildAt(0).findViewById(R.id.leaderboard_row_name)).getText().toString());
        }
    }
}
