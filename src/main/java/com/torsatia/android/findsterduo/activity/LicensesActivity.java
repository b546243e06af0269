/*
 * Lists the third-party libraries the app ships with and their licences, as one text.
 */
package com.torsatia.android.findsterduo.activity;

import android.os.Bundle;
import android.view.MenuItem;

import com.torsatia.android.findsterduo.R;

/**
 * Static screen: the layout holds the licence text, so this class only sets the title and back
 * button and gives the name used for screen-view tracking.
 */
public class LicensesActivity extends BaseActivity {

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.licenses);

        changeTitle(getString(R.string.licenses));
        showBackButton();
    }

    /**
     * The toolbar's home arrow closes the screen; every other item goes to BaseActivity.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override public String screenName() {
        return "Licenses";
    }

    @Override public boolean trackScreenView() {
        return true;
    }
}
