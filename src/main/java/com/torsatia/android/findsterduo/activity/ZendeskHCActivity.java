/*
 * Extends the Zendesk Help Center screen with analytics. Creation and destruction are reported to
 * the shared tracker, and each search is logged and sent as an event carrying its query. start()
 * sets up the Help Center to list one support category with the contact and conversation buttons
 * hidden, then routes the Intent to this subclass.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torsatia.android.findsterduo.R;
import com.torsatia.android.findsterduo.Variables;
import com.torsatia.android.findsterduo.analytics.AnalyticsBuilder;
import com.torsatia.android.findsterduo.analytics.AnalyticsTrackers;
import com.torsatia.android.findsterduo.logging.Log;

import java.util.List;

import zendesk.commonui.UiConfig;
import zendesk.support.SearchArticle;
import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.HelpCenterUiConfig;
import zendesk.support.guide.ViewArticleActivity;

public class ZendeskHCActivity extends HelpCenterActivity {

    private final String TAG = getClass().getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Paired with notifyActivityDestroyed in onDestroy, so the tracker sees the same instance
        // both open and close.
        AnalyticsTrackers.getInstance().notifyActivityCreated(this);
        AnalyticsTrackers.getInstance().trackScreenView(getString(R.string.help_center));
    }

        @Override
    protected void onDestroy() {
        super.onDestroy();
        AnalyticsTrackers.getInstance().notifyActivityDestroyed(this);
    }

    @Override
    public void showSearchResults(List<SearchArticle> searchArticles, String query) {
        // super renders the results first. The logging and the event run afterwards and do not
        // change what is shown.
        super.showSearchResults(searchArticles, query);

        Log.i(TAG, "Query: "+query);

        // The event carries category help_center, action search and the raw query text as a
        // property.
        AnalyticsBuilder builder = new AnalyticsBuilder("")
                .setCategory("help_center")
                .setAction("search")
                .setProperty("query", query);
        AnalyticsTrackers.getInstance().trackEvent(builder.get());
    }

    public static void start(Context context) {
        if (context == null)
            return;

        HelpCenterUiConfig.Builder configBuilder = new HelpCenterUiConfig.Builder();
        configBuilder.withArticlesForCategoryIds(Variables.SUPPORT_CATEGORY_ID);
        configBuilder.withContactUsButtonVisible(false);
        configBuilder.withShowConversationsMenuButton(false);

        // A separate config for article pages, so articles opened from the list also hide the
        // contact button.
        UiConfig uiConfig = ViewArticleActivity.builder()
                .withContactUsButtonVisible(false)
                .config();

        Intent intent = configBuilder.intent(context, configBuilder.config(), uiConfig);
        // Replaces the component chosen by the builder, so the Intent opens this subclass and its
        // analytics overrides run.
        intent.setComponent(new ComponentName(context, ZendeskHCActivity.class));
        context.startActivity(intent);
    }

    public static void showArticle(Context context, long articleId) {

        // Opens one article in the stock article screen rather than this class, so the onCreate
        // analytics here do not run for it.
        ViewArticleActivity.builder(articleId)
                .withContactUsButtonVisible(false)
                .show(context);
    }
}
