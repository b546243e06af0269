package com.torsatia.android.findsterduo.dfu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Opened by a tap on the firmware update notification. When the app is not running it starts the
 * app with the notification's extras; otherwise it closes, uncovering the update screen.
 */
public class DfuNotificationActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isTaskRoot()) {
            Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (intent != null) startActivity(intent.putExtras(getIntent()));
        }
        finish();
    }
}
