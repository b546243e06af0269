/*
 * Drives ImagePicker inside a Robolectric FragmentActivity. setUp opens the chooser, which asks
 * for the camera permission, and each test answers that request and follows the intents the picker
 * starts for a result. When the permission is granted, the gallery result is copied and sent to
 * UCrop, and only the crop result hands a file to the listener. When it is denied, no chooser is
 * started and nothing is handed back; picked collects every file the listener receives.
 */
package com.torsatia.android.findsterduo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.ImageView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.torsatia.android.findsterduo.interfaces.OnImagePickedListener;
import com.yalantis.ucrop.UCrop;

import org.droidparts.Injector;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ImagePickerTest {

    private FragmentActivity activity;
    private ImagePicker picker;
    private final List<File> picked = new ArrayList<>();

    /**
     * Before each test, empties FileProvider's static per-authority cache so path lookups are
     * built against this test's application, then sets up the Injector, builds the activity,
     * creates the picker and opens the chooser.
     */
    @Before
    public void setUp() {
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        Injector.setUp(RuntimeEnvironment.getApplication());
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // Only onImagePicked records anything; errors and clears are ignored, so the tests judge
        // the outcome by picked alone.
        picker = new ImagePicker(activity, new ImageView(activity), new OnImagePickedListener() {
            @Override
            public void onImagePicked(File imageFile) {
                picked.add(imageFile);
            }

            @Override
            public void onImagePickedError() {
            }

            @Override
            public void onImageClear() {
            }
        });
        picker.openChooser();
    }

    private void answerCamera(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Replays the last permission request with a single result, so exactly one permission is
        // expected to have been asked for.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{result});
    }

    @Test
    public void galleryImageGoesThroughTheSquareCropAndIsHandedBack() throws Exception {
        answerCamera(PackageManager.PERMISSION_GRANTED);
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());

        Uri gallery = Uri.parse("content://media/external/images/media/8");
        // Registers the two bytes that the content resolver returns for this gallery URI.
        shadowOf(activity.getContentResolver()).registerInputStream(gallery, new ByteArrayInputStream(new byte[]{4, 2}));
        // Answers the chooser with its own request code and the gallery URI as the result data.
        picker.handleActivityResult(chooser.requestCode, Activity.RESULT_OK, new Intent().setData(gallery));

        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(UCrop.REQUEST_CROP, crop.requestCode);
        // The crop input is a local file holding exactly the gallery bytes, and the crop width is
        // capped at 500.
        assertArrayEquals(new byte[]{4, 2}, Files.readAllBytes(new File(
                crop.intent.<Uri>getParcelableExtra("com.yalantis.ucrop.InputUri").getPath()).toPath()));
        assertEquals(500, crop.intent.getIntExtra("com.yalantis.ucrop.MaxW", 0));
        // Nothing is handed back before the crop finishes.
        assertTrue(picked.isEmpty());

        // The crop's own intent is fed back as its result; it carries the output URI that
        // UCrop.getOutput reads, so the listener gets the file at that path.
        picker.handleActivityResult(UCrop.REQUEST_CROP, Activity.RESULT_OK, crop.intent);
        assertEquals(List.of(new File(UCrop.getOutput(crop.intent).getPath())), picked);
    }

    @Test
    public void deniedCameraOpensNoChooser() {
        answerCamera(PackageManager.PERMISSION_DENIED);
        ShadowActivity.IntentForResult started;
        // Drains every activity started for a result and checks that none of them is the chooser.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            assertNotEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        }
        assertTrue(picked.isEmpty());
    }
}
