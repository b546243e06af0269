// Stand-in for Mixpanel's push service: its pushes come from Mixpanel's servers, not served here; it keeps the token and the pushes it is given.
package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MixpanelFCMMessagingService extends FirebaseMessagingService {
    public static String token;
    public static final List<Intent> pushes = Collections.synchronizedList(new ArrayList<>());

    public static void addToken(String token) { MixpanelFCMMessagingService.token = token; }

    public static void showPushNotification(Context context, Intent intent) { pushes.add(intent); }
}
