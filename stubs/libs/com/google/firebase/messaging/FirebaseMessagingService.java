// Stand-in for Firebase Cloud Messaging's service: pushes come through Google Play services, not served here; tests call the hooks directly.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onNewToken(String token) {}
    public void onMessageReceived(RemoteMessage message) {}
    public void onDeletedMessages() {}
    public void onMessageSent(String msgId) {}
    public void onSendError(String msgId, Exception e) {}
    @Override public IBinder onBind(Intent intent) { return null; }
}
