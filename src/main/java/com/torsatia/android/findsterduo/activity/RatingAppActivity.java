/*
 * Runs a short rating prompt on three flipper pages, starting on the middle page that asks whether
 * the user enjoys the app. "No" moves to a feedback offer and "yes" moves to a rating request; any
 * button on those pages, or back, finishes the activity. finish is overridden to mark the rating
 * dialog as viewed through RestClient, so every way out records it. Each answer is tracked as an
 * analytics click, and agreeing to rate opens the store app, or its web page when no app handles
 * the link.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.network.RestClient;
import com.instabug.bug.BugReporting;

import org.droidparts.annotation.inject.InjectView;

public class RatingAppActivity extends BaseActivity implements View.OnClickListener {

    @InjectView(id = R.id.rating_app_viewflipper)
    ViewFlipper mViewFlipper;

    @InjectView(click = true, id = R.id.rating_app_ask_for_feedback_no)
    TextView mAskForFeedbackNo;
    @InjectView(click = true, id = R.id.rating_app_ask_for_feedback_yes)
    TextView mAskForFeedbackYes;

    @InjectView(click = true, id = R.id.rating_app_ask_enjoying_no)
    TextView mAskEnjoyingNo;
    @InjectView(click = true, id = R.id.rating_app_ask_enjoying_yes)
    TextView mAskEnjoyingYes;

    @InjectView(click = true, id = R.id.rating_app_ask_for_rating_no)
    TextView mAskForRatingNo;
    @InjectView(click = true, id = R.id.rating_app_ask_for_rating_yes)
    TextView mAskForRatingYes;

    /**
     * Indexes of the flipper children, which must match the order in the rating_app layout; the
     * first page shown, MAIN_PAGE, is the middle child.
     */
    private static final int FEEDBACK_PAGE = 0;
    private static final int MAIN_PAGE = 1;
    private static final int RATE_PAGE = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.rating_app);

        mViewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_in_right));
        mViewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_out_left));

        // The code point is above 0xFFFF, so it is turned into a surrogate pair of two chars
        // rather than cast to one char.
        String yesEmoji = getEmojiByUnicode(0x1F603);

        mAskForFeedbackNo.setText("No, thanks");
        mAskForFeedbackYes.setText("Ok, sure ");

        mAskEnjoyingNo.setText("Not Really");
        mAskEnjoyingYes.setText("Yes! " + yesEmoji);

        mAskForRatingNo.setText("No, thanks");
        mAskForRatingYes.setText("Sure " + yesEmoji);

        show(MAIN_PAGE);
    }

    @Override
    public void finish() {
        // Every exit records the dialog as viewed, including back, since super.onBackPressed ends
        // by finishing the activity.
        RestClient.instance().setRatingDialogViewed();
        super.finish();

    }

    @Override
    public void onBackPressed() {
        // Back is tracked as closing the enjoying question even when the feedback or rating page
        // is showing.
        AnalyticsTrackers.getInstance().trackClick("ask-enjoying", "close");
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == mAskForFeedbackNo) {
            AnalyticsTrackers.getInstance().trackClick("ask-for-feedback", "no-feedback");
        } else if (view == mAskForFeedbackYes) {
            AnalyticsTrackers.getInstance().trackClick("ask-for-feedback", "yes-feedback");
            // Opens the Instabug reporting screen, then falls through to finish like the other
            // answers.
            BugReporting.show(1);

        } else if (view == mAskEnjoyingNo) {
            AnalyticsTrackers.getInstance().trackClick("ask-enjoying", "no");
            // The two enjoying answers return early so the activity stays open on the next page;
            // every other branch reaches finish.
            show(FEEDBACK_PAGE);
            return;
        } else if (view == mAskEnjoyingYes) {
            AnalyticsTrackers.getInstance().trackClick("ask-enjoying", "yes");
            show(RATE_PAGE);
            return;

        } else if (view == mAskForRatingNo) {
            AnalyticsTrackers.getInstance().trackClick("ask-for-rating", "no-rating");
        } else if (view == mAskForRatingYes) {
            try {
                // The market: link is handled by the store app; if no activity can take it,
                // ActivityNotFoundException falls back to the https page in a browser.
                startActivity(rateIntentForUrl("market://details?id=com.torsatia.android.findsterduo"));
            } catch (ActivityNotFoundException e) {
                startActivity(rateIntentForUrl("https://play.google.com/store/apps/details?id=com.torsatia.android.findsterduo"));
            }
            AnalyticsBuilder analyticsBuilder = new AnalyticsBuilder("event")
                    .setCategory("click")
                    .setProperty("ui_component", "ask-for-rating")
                    .setProperty("target", "yes-rating")
                    .setProperty("market", "google play");
            AnalyticsTrackers.getInstance().trackEvent(analyticsBuilder.get());
        }
        // Reached by every feedback and rating button, so one answer on those pages ends the
        // prompt.
        finish();
    }

    private Intent rateIntentForUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // NO_HISTORY drops the store page from the back stack once the user leaves it, and
        // MULTIPLE_TASK together with NEW_DOCUMENT opens it in a separate task.
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
                | Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        return intent;
    }

    private void show(int index) {
        // Skips setDisplayedChild when the page is already shown, so no slide animation plays for
        // it.
        if (index == mViewFlipper.getDisplayedChild()) return;
        mViewFlipper.setDisplayedChild(index);
    }

    public String getEmojiByUnicode(int unicode){
        // Character.toChars returns one char for code points below 0x10000 and a surrogate pair
        // for higher ones.
        return new String(Character.toChars(unicode));
    }

    private boolean isAppInstalled(String uri) {
        PackageManager pm = getPackageManager();
        boolean app_installed = false;
        try {
            // A missing package throws NameNotFoundException, which is turned into false.
            pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            app_installed = true;
        }
        catch (PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() {
        return "Ask for Rating";
    }

    public static void start(Context context) {
        // A null context makes this a silent no-op.
        if (context == null) {
            return;
        }

        Intent intent = new Intent(context, RatingAppActivity.class);
        context.startActivity(intent);
    }
}
