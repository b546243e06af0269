/*
 * Paged help in the newer style: each page is a SampleFragment of one shared page layout filled
 * with a title and a description. The help key picks the pages; live tracking (1) is the only one.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.adapters.ViewPagerAdapter;
import com.torsatia.android.findsterduo.fragment.SampleFragment;
import com.torsatia.android.findsterduo.ui.DotsPageIndicator;

import org.droidparts.annotation.inject.InjectView;

public class NewHelpActivity extends BaseActivity implements View.OnClickListener {

    public static final int LIVE_TRACKING = 1;
    /**
     * Intent key for the help topic; when it is absent, the default of -1 sends onCreate straight
     * to finish.
     */
    private static final String EXTRA_HELP = "help_key";

    @InjectView(id = R.id.new_help_viewpager) ViewPager mViewPager;
    @InjectView(id = R.id.new_help_indicator) DotsPageIndicator mIndicator;
    @InjectView(id = R.id.new_help_close, click = true) ImageView mClose;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_help);

        // Any other key has no pages.
        if (getIntent().getIntExtra(EXTRA_HELP, -1) != LIVE_TRACKING) {
            finish();
            return;
        }
        // Titles and descriptions are paired by index: there is one page per title, so the
        // descriptions array must be at least as long as the titles array, and any extra
        // descriptions are ignored.
        String[] titles = getResources().getStringArray(R.array.help_live_tracking_titles);
        String[] descriptions = getResources().getStringArray(R.array.help_live_tracking_descriptions);
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        for (int i = 0; i < titles.length; i++) {
            adapter.addFragment(SampleFragment.newInstance(R.layout.new_help_page, titles[i], null, descriptions[i], null));
        }
        // The pager gets the adapter before the indicator is bound to the pager.
        mViewPager.setAdapter(adapter);
        mIndicator.initViewPager(mViewPager);
    }

    /**
     * The close icon ends the help screen; other clicks go to BaseActivity.
     */
    @Override public void onClick(View v) {
        if (v == mClose) {
            finish();
        } else {
            super.onClick(v);
        }
    }

    @Override public String screenName() {
        return "Help Live Tracking";
    }

    @Override public boolean trackScreenView() {
        return true;
    }

    /**
     * A null context is ignored; the key travels as an int extra and is checked in onCreate.
     */
    public static void start(Context context, int helpKey) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, NewHelpActivity.class);
        intent.putExtra(EXTRA_HELP, helpKey);
        context.startActivity(intent);
    }
}
