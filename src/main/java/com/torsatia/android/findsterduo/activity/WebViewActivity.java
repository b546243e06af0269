/*
 * Shows a single web page whose URL comes from the launching Intent, with a back arrow that closes
 * the screen. start() is the entry point, and it does nothing when the context or the URL is null.
 */
package com.torsatia.android.findsterduo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import com.torsatia.android.findsterduo.R;

public class WebViewActivity extends BaseActivity {

    public static final String EXTRA_URL = "url_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_view_layout);

        String url = getIntent().getStringExtra(EXTRA_URL);
        // With no URL there is nothing to load. The return stops onCreate, so loadUrl is never
        // reached with null.
        if (url == null) {
            finish();
            return;
        }

        changeTitle("");
        showBackButton();

        WebView webView = (WebView) findViewById(R.id.web_view);
        webView.loadUrl(url);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar back arrow finishes the activity instead of navigating up to a parent
            // screen.
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean trackScreenView() {
        return true;
    }

    @Override
    public String screenName() { return "WebView"; }

    public static void start(Context context, String url) {
        if (context == null || url == null)
            return;

        Intent i = new Intent(context, WebViewActivity.class);
        i.putExtra(EXTRA_URL, url);
        context.startActivity(i);

    }
}
