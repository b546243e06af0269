/*
 * Receives Firebase Cloud Messaging callbacks. It registers each new token with Mixpanel, Instabug
 * and Intercom, and routes each incoming data message to the first handler that claims it:
 * Mixpanel keys first, then Instabug, then Intercom, then the app's own game payloads. Intercom
 * and game messages either reach the running UI as sticky EventBus events when the app is in the
 * foreground, or become system notifications through createNotification. Images for game
 * notifications are downloaded on the calling thread before the notification is posted.
 */
package com.torsatia.android.findsterduo.push;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.torsatia.android.findsterduo.data.local.Notification;
import com.torsatia.android.findsterduo.helper.Foreground;
import com.torsatia.android.findsterduo.helper.GamePushNotification;
import com.torsatia.android.findsterduo.logging.Log;
import com.torsatia.android.findsterduo.manager.NotificationDataManager;
import com.torsatia.android.findsterduo.utils.NotificationType;
import com.torsatia.android.findsterduo.utils.NotificationUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.instabug.chat.Replies;
import com.mixpanel.android.mpmetrics.MixpanelFCMMessagingService;

import io.intercom.android.sdk.push.IntercomPushClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.droidparts.Injector;
import org.droidparts.bus.EventBus;

public class FirebaseMsgService extends FirebaseMessagingService {
  /**
   * Built from the runtime class, so a subclass would log under its own simple name.
   */
  private final String TAG = this.getClass().getSimpleName();

  /**
   * One client serves two uses: registering tokens in onNewToken and recognising Intercom payloads
   * in onMessageReceived.
   */
  public final IntercomPushClient intercomPushClient = new IntercomPushClient();

  @Override public void onNewToken(String token) {
    super.onNewToken(token);
    // The same refreshed token is handed to all three SDKs, so each of them registers this device
    // under its current token.
    MixpanelFCMMessagingService.addToken(token);
    Replies.setPushNotificationRegistrationToken(token);
    intercomPushClient.sendTokenToIntercom(getApplication(), token);
  }

  @Override public void onMessageReceived(RemoteMessage remoteMessage) {
    if (remoteMessage == null) return;
    final Map<String, String> data = remoteMessage.getData();
    Log.d(TAG, "Data: " + data);

    // The branches are checked in order and only the first match runs, so a payload with Mixpanel
    // keys never reaches the Instabug, Intercom or game checks.
    if (data.containsKey("mp") || data.containsKey("mp_campaign_id")) {
      MixpanelFCMMessagingService.showPushNotification(getApplicationContext(), remoteMessage.toIntent());
    } else if (Replies.isInstabugNotification(remoteMessage.getData())) {
      Replies.showNotification(remoteMessage.getData());
    } else if(intercomPushClient.isIntercomPush(remoteMessage.getData())) {
      final String message = remoteMessage.getData().get("body");
      // In the foreground the Intercom text is stored as a CARE_MESSAGE record and posted as a
      // sticky event, so a subscriber that registers later still receives it, and no system
      // notification is shown.
      if (Foreground.get().isForeground()) {
        final Notification n = new Notification("", message, NotificationType.CARE_MESSAGE);
        Injector.getDependency(this, NotificationDataManager.class).create(n);
        EventBus.postEventSticky("trigger.event.care.new_message", n);
      } else {
        // This map carries key "intercom", so createNotification keeps it instead of building its
        // default "push" map.
        final HashMap<String, String> data1 = new HashMap<>();
        data1.put("key", "intercom");
        data1.put("message", message);
        createNotification(PushGroupType.INTERCOM, message, null, data1);
      }
    } else {
      String body;
      // The same data map is parsed into a game push, and its validity is checked again in the
      // branches below.
      final GamePushNotification push = new GamePushNotification(data, false);
      // Valid game pushes in the foreground go only to the UI. If none of these branches match,
      // the message is dropped silently.
      if (Foreground.get().isForeground() && push.isValidGameNotification()) {
        EventBus.postEventSticky("trigger.event.game.new_notification", push);
      } else if (push.isValidGameNotification() && data.containsKey("message")) {
        body = data.get("message");
        // If "image" is absent, new URL(null) throws inside getBitmapfromUrl, the result is null,
        // and the notification is shown without a picture.
        Bitmap bitmap = getBitmapfromUrl(data.get("image"));
        createNotification(PushGroupType.GAMIFICATION, body, bitmap, null);
      } else if (data.containsKey("message")) {
        body = data.get("message");
        createNotification(PushGroupType.GAMIFICATION, body, null, null);
      } else if (remoteMessage.getNotification() != null) {
        body = remoteMessage.getNotification().getBody();
        createNotification(PushGroupType.GAMIFICATION, body, null, null);
        Log.d(TAG, "Body: " + body);
      }
    }
  }

  @Override public void onDeletedMessages() {
    super.onDeletedMessages();
    Log.d(TAG, "onDeletedMessages");
  }

  @Override public void onMessageSent(String s) {
    super.onMessageSent(s);
    Log.d(TAG, "onMessageSent - " + s);
  }

  @Override public void onSendError(String s, Exception e) {
    super.onSendError(s, e);
    Log.d(TAG, "onSendError - " + s);
  }

  /**
   * A null data map is replaced with key "push" plus the body, so a body "Hi" gives {key=push,
   * message=Hi}; a map passed by the caller is used as given.
   */
  private void createNotification(PushGroupType type, String body, Bitmap largeImageBitmap, HashMap<String, String> data) {
    if (data == null) {
      data = new HashMap<>();
      data.put("key", "push");
      data.put("message", body);
    }
    NotificationUtils.showSystemNotification(type, body, largeImageBitmap, null, data, null);
  }

  /**
   * Returns the decoded bitmap, or null on any exception, for example a malformed URL, a plain
   * http URL failing the HTTPS cast, or a network error. The finally block closes the stream and
   * disconnects on both success and failure.
   */
  private Bitmap getBitmapfromUrl(String url) {
    HttpsURLConnection connection = null;
    InputStream input = null;
    try {
      URL mUrl = new URL(url);
      connection = (HttpsURLConnection) mUrl.openConnection();
      connection.setDoInput(true);
      connection.connect();
      input = connection.getInputStream();
      return BitmapFactory.decodeStream(input);
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    } finally {
      if (input != null) {
        try {
          input.close();
        } catch (IOException ignored) {
        }
      }
      if (connection != null) connection.disconnect();
    }
  }

  /**
   * The text starts as "mp_message", and an "alert" inside the "aps" JSON overrides it. With a
   * "link_url" present, the notification is posted with a VIEW intent for that URL and skips
   * createNotification.
   */
  private void handleMixpanelMessage(Map<String, String> data) {
    String mpMessage;
    mpMessage = data.get("mp_message");
    if (data.containsKey("aps")) {
      Gson gson = new Gson();
      // The "aps" value is parsed as a flat string-to-string JSON object, and a parse failure is
      // not caught here.
      Map<String, String> map = gson.fromJson(data.get("aps"), new TypeToken<HashMap<String, String>>() {
      }.getType());

      if (map.containsKey("alert"))
        mpMessage = map.get("alert");

      if (map.containsKey("link_url")) {
        final Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setData(Uri.parse(map.get("link_url")));
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        NotificationUtils.showSystemNotification(PushGroupType.MIXPANEL, mpMessage, null, null, null, intent);
        return;
      }
    }
    createNotification(PushGroupType.MIXPANEL, mpMessage, null, null);
  }
}
