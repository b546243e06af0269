/*
 * Exercises EasyImage's chooser and result handling inside a bare Robolectric activity. Before
 * each test, openChooserWithGallery is called with type 7. The started chooser is captured for its
 * request code and for the output Uri of its first initial intent, the camera one. photoFile()
 * turns that Uri into a file in EasyImage's folder. Each test then feeds handleActivityResult one
 * result and reads back the recorded callback calls.
 */
package com.torsatia.android.findsterduo.helper.easyimage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class EasyImageTest {

    private Activity activity;
    private int requestCode;
    private Uri cameraOutput;
    /**
     * Each callback call in order, as {kind, file or exception or null, source, type}; tests read
     * index 0 for the kind and 2 and 3 for source and type.
     */
    private final List<Object[]> calls = new ArrayList<>();

    private final EasyImage.Callbacks callbacks = new EasyImage.Callbacks() {
        @Override
        public void onImagePickerError(Exception e, EasyImage.ImageSource source, int type) {
            calls.add(new Object[]{"error", e, source, type});
        }

        @Override
        public void onImagePicked(File imageFile, EasyImage.ImageSource source, int type) {
            calls.add(new Object[]{"picked", imageFile, source, type});
        }

        @Override
        public void onCanceled(EasyImage.ImageSource source, int type) {
            calls.add(new Object[]{"canceled", null, source, type});
        }
    };

    @Before
    public void openChooser() {
        // FileProvider caches its roots statically, and each test has another data folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        EasyImage.openChooserWithGallery(activity, "Select source", 7);
        // Robolectric records the chooser instead of starting it; every test reuses its request
        // code so results route back to EasyImage.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        requestCode = started.requestCode;
        assertEquals(Intent.ACTION_CHOOSER, started.intent.getAction());
        // The first initial intent is the camera's, and its EXTRA_OUTPUT Uri names the file a
        // camera would write.
        Intent camera = (Intent) started.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        cameraOutput = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
    }

    private File photoFile() {
        // Joins only the Uri's last segment onto EasyImage's folder, giving the file path the
        // camera would fill.
        return new File(EasyImageFiles.getFolderLocation(activity), cameraOutput.getLastPathSegment());
    }

    @Test
    public void galleryImageIsCopiedIntoAFileOfItsOwn() throws Exception {
        Uri picked = Uri.parse("content://media/external/images/media/42");
        byte[] bytes = {1, 2, 3, 4, 5};
        // The content resolver serves these five bytes for the gallery Uri, so the copy can be
        // compared byte for byte.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));

        EasyImage.handleActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(picked), activity, callbacks);

        assertEquals(1, calls.size());
        assertEquals("picked", calls.get(0)[0]);
        File file = (File) calls.get(0)[1];
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        // The copy lands in the same folder as the camera photo, while the camera file prepared
        // for the chooser is removed because the gallery was used.
        assertEquals(new File(EasyImageFiles.getFolderLocation(activity)), file.getParentFile());
        assertEquals(EasyImage.ImageSource.GALLERY, calls.get(0)[2]);
        assertEquals(7, calls.get(0)[3]);
        assertFalse("the unused camera file is removed", photoFile().exists());
    }

    @Test
    public void cameraResultHandsBackThePhotoTheCameraWrote() throws Exception {
        // Writes the photo a camera would have written, so a camera result with no intent data
        // finds it.
        try (FileOutputStream out = new FileOutputStream(photoFile())) {
            out.write(new byte[]{9, 9});
        }

        // RESULT_OK with a null data intent is handled as a camera result, as the CAMERA source
        // asserted below shows.
        EasyImage.handleActivityResult(requestCode, Activity.RESULT_OK, null, activity, callbacks);

        assertEquals("picked", calls.get(0)[0]);
        assertEquals(photoFile(), calls.get(0)[1]);
        assertEquals(EasyImage.ImageSource.CAMERA, calls.get(0)[2]);
        assertEquals(7, calls.get(0)[3]);
    }

    @Test
    public void cancelReportsCameraAndLeavesThePhotoToDelete() {
        // A cancel with no data reports CAMERA as the source, and the prepared photo stays
        // reachable through lastlyTakenButCanceledPhoto.
        EasyImage.handleActivityResult(requestCode, Activity.RESULT_CANCELED, null, activity, callbacks);

        assertEquals("canceled", calls.get(0)[0]);
        assertEquals(EasyImage.ImageSource.CAMERA, calls.get(0)[2]);
        assertEquals(photoFile(), EasyImage.lastlyTakenButCanceledPhoto(activity));
        assertNull("forgotten once returned", EasyImage.lastlyTakenButCanceledPhoto(activity));
    }

    @Test
    public void unreadableGalleryImageIsAnErrorAndOtherRequestsAreIgnored() {
        // Request code 69 is not the chooser's, so no callback is made at all.
        EasyImage.handleActivityResult(69, Activity.RESULT_OK, null, activity, callbacks);
        assertTrue(calls.isEmpty());

        Uri missing = Uri.parse("content://media/external/images/media/404");
        // Nothing is registered for this Uri, so reading it fails, and the error is reported with
        // GALLERY as the source.
        EasyImage.handleActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(missing), activity, callbacks);
        assertEquals("error", calls.get(0)[0]);
        assertEquals(EasyImage.ImageSource.GALLERY, calls.get(0)[2]);
    }
}
