// Stand-in for Zendesk's help-centre screen: the articles live on Zendesk's servers, not served here; a plain screen saying so.
package zendesk.support.guide;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.List;

import zendesk.support.SearchArticle;

public class HelpCenterActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Help centre is not available here");
        setContentView(text);
    }

    public void showSearchResults(List<SearchArticle> articles, String query) {}
}
