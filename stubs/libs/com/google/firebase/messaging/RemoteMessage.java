// Stand-in for a Firebase push message: pushes come through Google Play services, not served here; tests build one with the constructor.
package com.google.firebase.messaging;

import android.content.Intent;

import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data;
    private final Notification notification;

    /** body null: a data-only message with no notification part. */
    public RemoteMessage(Map<String, String> data, String body) {
        this.data = data;
        notification = body == null ? null : new Notification(body);
    }

    public Map<String, String> getData() { return data; }

    public Notification getNotification() { return notification; }

    public Intent toIntent() {
        Intent intent = new Intent();
        for (Map.Entry<String, String> e : data.entrySet()) intent.putExtra(e.getKey(), e.getValue());
        return intent;
    }

    public static class Notification {
        private final String body;
        Notification(String body) { this.body = body; }
        public String getBody() { return body; }
    }
}
