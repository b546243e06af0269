// Stand-in for Instabug's chat replies: replies come from Instabug's servers, not served here; a push is its own when its data has sdk=instabug.
package com.instabug.chat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Replies {
    public static String token;
    public static final List<Map<String, String>> shown = Collections.synchronizedList(new ArrayList<>());

    public static void setPushNotificationRegistrationToken(String token) { Replies.token = token; }

    public static boolean isInstabugNotification(Map<String, String> data) { return "instabug".equals(data.get("sdk")); }

    public static void showNotification(Map<String, String> data) { shown.add(data); }
}
