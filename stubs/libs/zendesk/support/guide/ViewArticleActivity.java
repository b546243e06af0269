// Stand-in for Zendesk's article screen: the articles live on Zendesk's servers, not served here; a plain screen with the article id.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import zendesk.commonui.UiConfig;

public class ViewArticleActivity extends Activity {
    public static final String EXTRA_ARTICLE_ID = "article_id";

    public static Builder builder() { return new Builder(-1); }

    public static Builder builder(long articleId) { return new Builder(articleId); }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Article " + getIntent().getLongExtra(EXTRA_ARTICLE_ID, -1) + " is not available here");
        setContentView(text);
    }

    public static class Builder {
        private final long articleId;

        Builder(long articleId) { this.articleId = articleId; }

        /**
         * Ignored in this stub; Zendesk's builder passes this flag on so its article screen shows
         * or hides the contact-us button.
         */
        public Builder withContactUsButtonVisible(boolean visible) { return this; }

        public UiConfig config() { return new UiConfig() {}; }

        public void show(Context context) {
            Intent intent = new Intent(context, ViewArticleActivity.class).putExtra(EXTRA_ARTICLE_ID, articleId);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
