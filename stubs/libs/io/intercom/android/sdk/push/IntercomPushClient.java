// Stand-in for Intercom's push client: its pushes come from Intercom's servers, not served here; a push is its own when its data has sdk=intercom.
package io.intercom.android.sdk.push;

import android.app.Application;

import java.util.Map;

public class IntercomPushClient {
    public String token;

    public void sendTokenToIntercom(Application application, String token) { this.token = token; }

    public boolean isIntercomPush(Map<String, String> data) { return "intercom".equals(data.get("sdk")); }
}
