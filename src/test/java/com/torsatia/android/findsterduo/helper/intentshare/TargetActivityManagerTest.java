package com.torsatia.android.findsterduo.helper.intentshare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TargetActivityManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    /**
     * The only registered activity, so a correct resolution returns exactly this component.
     */
    private final ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Compose");

    private TargetActivity resolveMail() throws Exception {
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("image/*");
        // The activity must exist in the package manager before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(mail);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(mail, filter);
        List<TargetActivity> resolved = new ArrayList<>();
        List<TargetActivity> labelled = new ArrayList<>();
        // The listener only copies both callbacks into lists; all checking happens after the
        // polling loop.
        new TargetActivityManager().resolveTargetActivities(app, "image/png", new TargetActivityManager.ResolveListener() {
            @Override
            public void onTargetActivitiesResolved(ArrayList<TargetActivity> targetActivities) {
                resolved.addAll(targetActivities);
            }

            @Override
            public void onLabelResolved(TargetActivity item) {
                labelled.add(item);
            }
        });
        // Each pass sleeps 20 ms and drains the main looper, for up to 100 passes (about two
        // seconds), and stops as soon as a label arrives. If no label ever arrives, the size
        // assertion below fails.
        for (int i = 0; i < 100 && labelled.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertEquals(1, resolved.size());
        // The labelled item must be the very target that was resolved, not a second entry.
        assertEquals(resolved, labelled);
        return resolved.get(0);
    }

    @Test
    public void sharesTextWithTheUrlToTheChosenActivity() throws Exception {
        TargetActivity target = resolveMail();
        assertEquals("org.example.mail", target.getAppName());
        IntentShare share = new IntentShare();
        share.setTitle("New badge");
        share.setMessage("Rex earned Explorer");
        share.setUrl("https://example.org/b/1");

        // With a URL and no image, the intent is text/plain, the title becomes the subject, and
        // there is no stream extra.
        new TargetActivityManager().startTargetActivityIntent(activity, target, share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(mail, sent.getComponent());
        assertEquals("text/plain", sent.getType());
        assertEquals("New badge", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        // The text is the message, a newline, then the URL.
        assertEquals("Rex earned Explorer\nhttps://example.org/b/1", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sent.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharesAnImageAsAReadableStream() throws Exception {
        TargetActivity target = resolveMail();
        IntentShare share = new IntentShare();
        share.setMessage("Our walk");
        Uri image = Uri.parse("content://media/external/images/media/3");
        share.setImageUri(image);

        new TargetActivityManager().startTargetActivityIntent(activity, target, share);

        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("image/*", sent.getType());
        assertEquals(image, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals("Our walk", sent.getStringExtra(Intent.EXTRA_TEXT));
        // Checks the bit with a mask, so other flags set on the intent don't matter; the flag lets
        // the receiver open the content URI.
        assertTrue((sent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
