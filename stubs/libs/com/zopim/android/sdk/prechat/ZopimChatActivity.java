// Stand-in for Zopim's chat screen: the chat lives on Zendesk's servers, not served here; a plain screen saying so.
package com.zopim.android.sdk.prechat;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class ZopimChatActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("Chat is not available here");
        setContentView(text);
    }
}
