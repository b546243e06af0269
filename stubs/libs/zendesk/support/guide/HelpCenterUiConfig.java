// Stand-in for Zendesk's help-centre configuration: the articles live on Zendesk's servers, not served here; the category ids go into the intent.
package zendesk.support.guide;

import android.content.Context;
import android.content.Intent;

import zendesk.commonui.UiConfig;

public class HelpCenterUiConfig implements UiConfig {
    public static final String EXTRA_CATEGORY_IDS = "category_ids";
    private final long[] categoryIds;

    private HelpCenterUiConfig(long[] categoryIds) { this.categoryIds = categoryIds; }

    public static class Builder {
        private long[] categoryIds = {};

        public Builder withArticlesForCategoryIds(long... ids) { categoryIds = ids; return this; }

        /**
         * Ignored here, as is the next setting; Zendesk's builder passes both on to its
         * help-centre screen.
         */
        public Builder withContactUsButtonVisible(boolean visible) { return this; }

        public Builder withShowConversationsMenuButton(boolean show) { return this; }

        public UiConfig config() { return new HelpCenterUiConfig(categoryIds); }

        public Intent intent(Context context, UiConfig... configs) {
            Intent intent = new Intent(context, HelpCenterActivity.class);
            for (UiConfig c : configs)
                if (c instanceof HelpCenterUiConfig) intent.putExtra(EXTRA_CATEGORY_IDS, ((HelpCenterUiConfig) c).categoryIds);
            return intent;
        }
    }
}
