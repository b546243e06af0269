/*
 * Shows an About screen with the app name and a fixed version label, and turns taps on its rows
 * into navigation. Each tap is first logged to analytics under the "about" category. The screen
 * then opens the intro walkthrough, the licenses screen, or a web page in whatever app handles a
 * view intent. The super call in onCreateView comes first; the injected view fields and mView are
 * read only after it.
 */
package com.torsatia.android.findsterduo.fragment.account;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.activity.IntroActivity;
import com.torsatia.android.findsterduo.activity.LicensesActivity;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.fragment.BaseFragment;
import com.torsatia.android.findsterduo.utils.ResourceUtils;

import org.droidparts.annotation.inject.InjectView;

public class AccountAboutFragment extends BaseFragment implements View.OnClickListener {

    @InjectView(id = R.id.account_about_app_name)
    TextView mAppName;

    @InjectView(id = R.id.account_about_app_version)
    TextView mAppVersion;

    /**
     * click = true marks these rows as tappable; their taps are handled by onClick below, which
     * matches them by identity.
     */
    @InjectView(click = true, id = R.id.account_about_replay_walktrough)
    TextView mAboutReplayWalktrough;

    @InjectView(click = true, id = R.id.account_about_terms_of_use)
    TextView mAboutTerms;

    @InjectView(click = true, id = R.id.account_about_privacy_policy)
    TextView mPrivacyPolicy;

    @InjectView(click = true, id = R.id.account_about_user_guide)
    TextView mSupportGuide;


    @InjectView(click = true, id = R.id.account_about_licenses)
    TextView mAboutLicenses;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        mAppName.setText(ResourceUtils.getString(R.string.app_name));
        String versionString = "2.6.5";
        // Joins the version string and the number with a dot, so "2.6.5" and 1255 display as
        // "2.6.5.1255".
        mAppVersion.setText(String.format("%s.%d", versionString, 1255));

        return mView;
    }

    @Override
    public boolean trackScreenView() {
        // Returning false opts this screen out of screen-view tracking; only the click events
        // below are reported.
        return false;
    }


    @Override
    protected int getLayoutId() {
        return R.layout.account_about;
    }

    @Override
    public String screenName() {
        return ResourceUtils.getString(R.string.account_About);
    }

    @Override
    public void onClick(View view) {
        // Views are compared by reference, so a tap from any view not listed here falls through
        // and does nothing.
        if(view==mAboutReplayWalktrough){
            trackEvent("replay_walktrough");

            Intent intent = new Intent(getActivity(), IntroActivity.class);
            startActivity(intent);
        }else if(view==mAboutTerms){
            trackEvent("terms");

            openBrowser("https://tracker-app.example/terms/");
        }else if(view==mPrivacyPolicy){
            trackEvent("privacy_policy");

            openBrowser("https://tracker-app.example/privacy-policy/");
        }else if(view==mSupportGuide){
            trackEvent("support");

            // Builds the same view intent that openBrowser builds, inline rather than through the
            // helper.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://support.tracker-app.example/hc"));
            startActivity(intent);
        }else if(view==mAboutLicenses){
            trackEvent("licenses");

            Intent intent = new Intent(this.getActivity(), LicensesActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Starts a view intent for the URL, so the page opens in whatever app the system picks.
     */
    private void openBrowser(String url){
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    /**
     * Every event is filed under the "about" category, and the argument names which row was
     * tapped.
     */
    private void trackEvent(String destination){
        AnalyticsTrackers.getInstance().trackClick("about", destination);
    }
}
