/*
 * Hosts ActivityFragment for a single Beacon passed as a serialized extra. The screen is titled
 * after the beacon and the beacon is handed to the fragment. start builds the launch intent, and
 * the back arrow finishes the screen.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.data.local.Beacon;
import com.torsatia.android.findsterduo.fragment.main.ActivityFragment;

public class FindsterStatsActivity extends BaseActivity {

    private static final String EXTRA_FINDSTER = "extra_findster";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.findster_stats);
        // Without the beacon extra the screen closes at once, before the title or the fragment are
        // touched.
        if (!getIntent().getExtras().containsKey(EXTRA_FINDSTER)) {
            finish();
            return;
        }

        Beacon beacon = (Beacon) getIntent().getSerializableExtra(EXTRA_FINDSTER);
        showBackButton();
        changeTitle(beacon.getNameWithSufix() + " Activity");

        ActivityFragment fragment = (ActivityFragment) getSupportFragmentManager().findFragmentById(R.id.findster_stats_fragment);
        // The fragment is declared in the layout, so it already exists after setContentView and
        // only needs the beacon.
        fragment.changeBeacon(beacon);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns without launching on a null context or beacon, so callers need no checks of their
     * own.
     */
    public static void  start(Context context, Beacon beacon) {
        if (context == null || beacon == null) {
            return;
        }
        Intent intent = new Intent(context, FindsterStatsActivity.class);
        intent.putExtra(EXTRA_FINDSTER, beacon);
        context.startActivity(intent);
    }

    @Override
    public String screenName() {
        return "";
    }

    @Override
    public boolean trackScreenView() {
        return false;
    }
}
