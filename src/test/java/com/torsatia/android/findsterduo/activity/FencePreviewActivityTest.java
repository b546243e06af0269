/*
 * Checks the fence preview screen using fences from zone. A danger zone is drawn as a three-point
 * polygon on a map with all gestures off, and its button closes the screen. A circular fence never
 * gets a preview screen and shows a toast instead. start is called from a plain host activity, and
 * the intent it leaves is used to build the preview.
 */
package com.torsatia.android.findsterduo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.SignedIn;
import com.torsatia.android.findsterduo.data.local.Fence;
import com.torsatia.android.findsterduo.utils.LL;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FencePreviewActivityTest {
    private SignedIn session;

    @Before
    public void setUp() throws Exception {
        session = new SignedIn();
    }

    @After
    public void tearDown() {
        session.server.close();
    }

    /**
     * Builds an enabled fence with three corners; only its type differs between the tests. It is
     * package-visible rather than private.
     */
    static Fence zone(Fence.Type type) {
        Fence fence = new Fence();
        fence.setName("Park");
        fence.setType(type);
        fence.setEnable(true);
        fence.setColor(0xff2196f3);
        // Three corners, which is why the drawn polygon is expected to have exactly 3 points.
        fence.addAll(List.of(new LL(41.150, -8.610), new LL(41.152, -8.610), new LL(41.151, -8.607)));
        return fence;
    }

    @Test
    public void zoneIsDrawnReadOnly() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FencePreviewActivity.start(app, zone(Fence.Type.DANGER_ZONE));
        FencePreviewActivity activity = Robolectric.buildActivity(FencePreviewActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        MapboxMap map = SignedIn.map(activity.getSupportFragmentManager(), R.id.mapView);
        assertEquals(3, map.getPolygons().get(0).getPoints().size());
        // Read-only here means every map gesture is disabled.
        assertFalse(map.getUiSettings().isAllGesturesEnabled());
        activity.findViewById(R.id.fence_button_preview).performClick();
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void circularFenceIsRefused() {
        Activity app = Robolectric.buildActivity(Activity.class).setup().get();
        FencePreviewActivity.start(app, zone(Fence.Type.CIRCULAR));
        // start must refuse a circular fence without starting anything and show the
        // circular_fence_string message instead.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(app.getString(R.string.circular_fence_string), ShadowToast.getTextOfLatestToast());
    }
}
